// Stand-in for Forge's event bus interface (host program, not rebuilt).
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Adds each @SubscribeEvent method of the object as a listener of its parameter's type. */
    void register(Object target);

    void post(Event event);
}
