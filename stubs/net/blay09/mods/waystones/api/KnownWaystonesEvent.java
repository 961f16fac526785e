// Stand-in for the Waystones mod's event that tells the client every waystone its player knows.
package net.blay09.mods.waystones.api;

import java.util.List;

public class KnownWaystonesEvent {
    private final List<IWaystone> waystones;

    public KnownWaystonesEvent(List<IWaystone> waystones) {
        this.waystones = waystones;
    }

    public List<IWaystone> getWaystones() {
        return waystones;
    }
}
