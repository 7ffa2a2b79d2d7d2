// Stand-in for Forge's IEventBus: registers listeners and dispatches posted events by type.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Host side: hands the event to every listener whose parameter type accepts it; true if cancelled. */
    boolean post(Event event);
}
