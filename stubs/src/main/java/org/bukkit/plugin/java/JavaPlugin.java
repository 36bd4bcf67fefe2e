// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in written in Java: its data folder, its config.yml (defaults from the jar's config.yml),
 * its resources and its logger.
 */
public abstract class JavaPlugin extends PluginBase {
	private boolean isEnabled = false;
	private Server server;
	private File dataFolder;
	private PluginDescriptionFile description;
	private File configFile;
	private FileConfiguration newConfig;
	private Logger logger;

	public JavaPlugin() {
	}

	/**
	 * Sets the plug-in up. The stand-in's runtime calls it once, right after creating the plug-in
	 * and before {@link #onLoad()}; a real server does this in the plug-in's class loader.
	 */
	public final void init(Server server, String name, String version, File dataFolder) {
		this.server = server;
		this.description = new PluginDescriptionFile(name, version, getClass().getName());
		this.dataFolder = dataFolder;
		this.configFile = new File(dataFolder, "config.yml");
		this.logger = Logger.getLogger(name);
	}

	@Override
	public final File getDataFolder() {
		return dataFolder;
	}

	@Override
	public final Server getServer() {
		return server;
	}

	@Override
	public final boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public final PluginMeta getPluginMeta() {
		return description;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public FileConfiguration getConfig() {
		if (newConfig == null) reloadConfig();
		return newConfig;
	}

	/** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
	@Override
	public void reloadConfig() {
		newConfig = YamlConfiguration.loadConfiguration(configFile);
		final InputStream defConfigStream = getResource("config.yml");
		if (defConfigStream == null) return;
		try (InputStreamReader in = new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)) {
			newConfig.setDefaults(YamlConfiguration.loadConfiguration(in));
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "Could not read the default config.yml", ex);
		}
	}

	@Override
	public void saveDefaultConfig() {
		if (!configFile.exists()) saveResource("config.yml", false);
	}

	/** Copies a resource of the jar into the data folder, keeping an existing file unless replace. */
	@Override
	public void saveResource(String resourcePath, boolean replace) {
		if (resourcePath == null || resourcePath.isEmpty())
			throw new IllegalArgumentException("ResourcePath cannot be null or empty");
		resourcePath = resourcePath.replace('\\', '/');
		File outFile = new File(dataFolder, resourcePath);
		try (InputStream in = getResource(resourcePath)) {
			if (in == null)
				throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
			if (outFile.exists() && !replace) {
				getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because "
						+ outFile.getName() + " already exists.");
				return;
			}
			outFile.getParentFile().mkdirs();
			try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
				in.transferTo(out);
			}
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
		}
	}

	/** A resource of the plug-in's jar (its class loader), or null if there is none. */
	@Override
	public InputStream getResource(String filename) {
		if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
		try {
			URL url = getClass().getClassLoader().getResource(filename);
			if (url == null) return null;
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			return connection.getInputStream();
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Enables or disables the plug-in, calling onEnable or onDisable when the state changes. The
	 * stand-in's runtime calls it (public here, protected in the real API).
	 */
	public final void setEnabled(boolean enabled) {
		if (isEnabled == enabled) return;
		isEnabled = enabled;
		if (isEnabled) onEnable();
		else onDisable();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		return null;
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public String toString() {
		return description == null ? getClass().getName() : description.getFullName();
	}
}
