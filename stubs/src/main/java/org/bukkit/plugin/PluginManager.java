// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** The loaded plug-ins and the event listeners they registered. */
public interface PluginManager {
	Plugin getPlugin(String name);

	Plugin[] getPlugins();

	/** Calls the listeners of the event's handler list in priority order. */
	void callEvent(Event event) throws IllegalStateException;

	void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
