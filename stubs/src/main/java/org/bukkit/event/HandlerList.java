// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept per priority and baked into an array in call order. */
public class HandlerList {
	private static final ArrayList<HandlerList> allLists = new ArrayList<>();

	private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
	private volatile RegisteredListener[] handlers;

	public HandlerList() {
		for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
		synchronized (allLists) {
			allLists.add(this);
		}
	}

	public static void unregisterAll() {
		synchronized (allLists) {
			for (HandlerList h : allLists) {
				synchronized (h) {
					for (List<RegisteredListener> l : h.slots.values()) l.clear();
					h.handlers = null;
				}
			}
		}
	}

	public static void unregisterAll(Plugin plugin) {
		synchronized (allLists) {
			for (HandlerList h : allLists) h.unregister(plugin);
		}
	}

	public synchronized void register(RegisteredListener listener) {
		if (slots.get(listener.getPriority()).contains(listener))
			throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
		handlers = null;
		slots.get(listener.getPriority()).add(listener);
	}

	/**
	 * This is the only way to remove listeners here; the public class can also remove one Listener
	 * or one RegisteredListener, and offers bakeAll and getHandlerLists.
	 */
	public synchronized void unregister(Plugin plugin) {
		for (List<RegisteredListener> l : slots.values())
			if (l.removeIf(r -> r.getPlugin().equals(plugin))) handlers = null;
	}

	public synchronized void bake() {
		if (handlers != null) return;
		List<RegisteredListener> tutti = new ArrayList<>();
		for (List<RegisteredListener> l : slots.values()) tutti.addAll(l);
		handlers = tutti.toArray(new RegisteredListener[0]);
	}

	public RegisteredListener[] getRegisteredListeners() {
		RegisteredListener[] h;
		while ((h = handlers) == null) bake();
		return h;
	}
}
