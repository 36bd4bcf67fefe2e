// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private final boolean to;

	public WeatherChangeEvent(World world, boolean to) {
		this(world, to, Cause.UNKNOWN);
	}

	/**
	 * The cause argument is dropped here, unlike Bukkit, which keeps it and returns it from
	 * getCause().
	 */
	public WeatherChangeEvent(World world, boolean to, Cause cause) {
		super(world);
		this.to = to;
	}

	public boolean toWeatherState() {
		return to;
	}

	public enum Cause {
		COMMAND, NATURAL, SLEEP, PLUGIN, UNKNOWN
	}
}
