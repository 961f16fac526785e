// Stand-in for Forge's event base class (host program, not rebuilt).
package net.minecraftforge.eventbus.api;

public class Event {
}
