// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** A plug-in's name, version and main class. */
public final class PluginDescriptionFile implements PluginMeta {
	private final String name;
	private final String version;

	public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
		this.name = pluginName;
		this.version = pluginVersion;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public String getFullName() {
		return name + " v" + version;
	}
}
