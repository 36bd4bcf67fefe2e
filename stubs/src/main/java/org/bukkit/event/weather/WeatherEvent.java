// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event {
	protected World world;

	public WeatherEvent(World where) {
		world = where;
	}

	public final World getWorld() {
		return world;
	}
}
