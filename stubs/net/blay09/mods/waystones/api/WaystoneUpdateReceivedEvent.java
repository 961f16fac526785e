// Stand-in for the Waystones mod's event that tells the client one waystone has changed.
package net.blay09.mods.waystones.api;

public class WaystoneUpdateReceivedEvent {
    private final IWaystone waystone;

    public WaystoneUpdateReceivedEvent(IWaystone waystone) {
        this.waystone = waystone;
    }

    public IWaystone getWaystone() {
        return waystone;
    }
}
