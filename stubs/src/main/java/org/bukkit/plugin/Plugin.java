// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in. */
public interface Plugin extends TabExecutor {
	File getDataFolder();

	PluginDescriptionFile getDescription();

	PluginMeta getPluginMeta();

	FileConfiguration getConfig();

	InputStream getResource(String filename);

	void saveDefaultConfig();

	void saveResource(String resourcePath, boolean replace);

	void reloadConfig();

	Server getServer();

	boolean isEnabled();

	void onDisable();

	void onLoad();

	void onEnable();

	Logger getLogger();

	String getName();
}
