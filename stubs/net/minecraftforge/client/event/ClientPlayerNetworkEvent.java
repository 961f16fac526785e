// Stand-in for Forge's client connection events (host program, not rebuilt).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** Posted when the player leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
