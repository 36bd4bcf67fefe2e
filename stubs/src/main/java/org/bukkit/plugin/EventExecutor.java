// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls one listener method for an event. */
public interface EventExecutor {
	void execute(Listener listener, Event event) throws EventException;

	/**
	 * An executor that calls the method by reflection, only for events of the given class; what the
	 * method throws comes back as the cause of an EventException.
	 */
	static EventExecutor create(Method m, Class<? extends Event> eventClass) {
		if (m == null || eventClass == null) throw new IllegalArgumentException("method and event class are needed");
		m.setAccessible(true);
		final boolean statico = Modifier.isStatic(m.getModifiers());
		return (listener, event) -> {
			if (!eventClass.isInstance(event)) return;
			try {
				m.invoke(statico ? null : listener, event);
			} catch (InvocationTargetException e) {
				throw new EventException(e.getCause());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new EventException(e);
			}
		};
	}
}
