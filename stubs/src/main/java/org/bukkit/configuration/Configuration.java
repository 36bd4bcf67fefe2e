// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration;

/** The root section, with an optional configuration of defaults. */
public interface Configuration extends ConfigurationSection {
	void setDefaults(Configuration defaults);

	Configuration getDefaults();
}
