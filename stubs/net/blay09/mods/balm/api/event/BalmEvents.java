// Stand-in for the Balm library's event bus: handlers are kept per event class, and firing an event
// hands it to each handler of its class.
package net.blay09.mods.balm.api.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BalmEvents {
    private final Map<Class<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();

    public <T> void onEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.computeIfAbsent(eventClass, ignored -> new CopyOnWriteArrayList<>()).add(handler);
    }

    @SuppressWarnings("unchecked")
    public void fireEvent(Object event) {
        for (Consumer<?> handler : handlers.getOrDefault(event.getClass(), List.of())) {
            ((Consumer<Object>) handler).accept(event);
        }
    }
}
