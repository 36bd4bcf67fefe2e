// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration;

/** A configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {
	protected Configuration defaults;

	public MemoryConfiguration() {
	}

	public MemoryConfiguration(Configuration defaults) {
		this.defaults = defaults;
	}

	@Override
	public void setDefaults(Configuration defaults) {
		if (defaults == null) throw new IllegalArgumentException("Defaults may not be null");
		this.defaults = defaults;
	}

	@Override
	public Configuration getDefaults() {
		return defaults;
	}

	@Override
	public ConfigurationSection getParent() {
		return null;
	}
}
