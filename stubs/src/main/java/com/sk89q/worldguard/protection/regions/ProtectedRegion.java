// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

/** A named region with flag values; its shape is up to the subclass. */
public abstract class ProtectedRegion {
	private final String id;
	private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

	protected ProtectedRegion(String id) {
		this.id = id.toLowerCase(java.util.Locale.ROOT);
	}

	public String getId() {
		return id;
	}

	/** The value set on this region, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Flag<V>, V> V getFlag(T flag) {
		return (V) flags.get(flag);
	}

	/** Sets the value; null unsets it. */
	public <T extends Flag<V>, V> void setFlag(T flag, V val) {
		if (val == null) flags.remove(flag);
		else flags.put(flag, val);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id='" + id + "'}";
	}
}
