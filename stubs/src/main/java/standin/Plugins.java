// Stand-in runtime for the Paper server (the host is not served here): the plugin manager.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-ins by name and the event dispatch through each event's HandlerList. */
public final class Plugins implements PluginManager {
	private final Host host;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();

	Plugins(Host host) {
		this.host = host;
	}

	/** Adds a plug-in (again under the same name: replaced). */
	public synchronized void add(Plugin plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	@Override
	public synchronized Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	@Override
	public synchronized Plugin[] getPlugins() {
		return plugins.values().toArray(new Plugin[0]);
	}

	@Override
	public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
		if (!plugin.isEnabled())
			throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
		handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
	}

	/** The HandlerList of the event class or of the nearest superclass declaring getHandlerList(). */
	private static HandlerList handlers(Class<?> type) {
		for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod("getHandlerList");
				m.setAccessible(true);
				return (HandlerList) m.invoke(null);
			} catch (NoSuchMethodException e) {
				// look further up
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot get the handler list of " + c.getName(), e);
			}
		}
		throw new IllegalStateException("Unable to find handler list for event " + type.getName()
				+ ". Static getHandlerList method required!");
	}

	/** Calls the listeners LOWEST..MONITOR; what one throws is logged and the others still run. */
	@Override
	public void callEvent(Event event) throws IllegalStateException {
		if (event.isAsynchronous() == host.isPrimaryThread())
			throw new IllegalStateException(event.getEventName() + " may only be triggered "
					+ (event.isAsynchronous() ? "asynchronously." : "synchronously."));
		for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
			if (!r.getPlugin().isEnabled()) continue;
			try {
				r.callEvent(event);
			} catch (EventException e) {
				fail(event, r, e.getCause() == null ? e : e.getCause());
			} catch (Throwable t) {
				fail(event, r, t);
			}
		}
	}

	private void fail(Event event, RegisteredListener r, Throwable t) {
		host.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
				+ r.getPlugin().getName(), t);
	}

	/** Enables the plug-in; if that throws, logs it and disables it again, as Paper does. */
	public void enable(JavaPlugin plugin) {
		try {
			plugin.setEnabled(true);
		} catch (Throwable t) {
			host.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", t);
			disable(plugin);
		}
	}

	/** Disables the plug-in (onDisable), then drops its tasks and listeners. */
	public void disable(JavaPlugin plugin) {
		if (!plugin.isEnabled()) return;
		host.getLogger().info("Disabling " + plugin);
		try {
			plugin.setEnabled(false);
		} catch (Throwable t) {
			host.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, t);
		}
		host.getScheduler().cancelTasks(plugin);
		HandlerList.unregisterAll(plugin);
	}
}
