// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin;

/** A plug-in whose identity is its name. */
public abstract class PluginBase implements Plugin {
	@Override
	public final int hashCode() {
		return getName().hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Plugin)) return false;
		return getName().equals(((Plugin) obj).getName());
	}

	@Override
	public final String getName() {
		return getPluginMeta().getName();
	}
}
