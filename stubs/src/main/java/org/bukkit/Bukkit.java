// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the one Server; every method delegates to it. */
public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/** Sets the server. Unlike the real one, the stand-in lets a new server (or null) replace it, for tests. */
	public static void setServer(Server server) {
		// Bukkit's own setServer also logs the server's name and version when it is set; this one
		// only stores the value.
		Bukkit.server = server;
	}

	public static Logger getLogger() {
		return server.getLogger();
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static Player getPlayer(UUID id) {
		return server.getPlayer(id);
	}

	public static Player getPlayerExact(String name) {
		return server.getPlayerExact(name);
	}

	public static OfflinePlayer getOfflinePlayer(UUID id) {
		return server.getOfflinePlayer(id);
	}

	public static OfflinePlayer getOfflinePlayerIfCached(String name) {
		return server.getOfflinePlayerIfCached(name);
	}

	public static Entity getEntity(UUID uuid) {
		return server.getEntity(uuid);
	}

	public static World getWorld(String name) {
		return server.getWorld(name);
	}

	public static World getWorld(UUID uid) {
		return server.getWorld(uid);
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static ScoreboardManager getScoreboardManager() {
		return server.getScoreboardManager();
	}

	public static ItemFactory getItemFactory() {
		return server.getItemFactory();
	}

	public static CommandMap getCommandMap() {
		return server.getCommandMap();
	}

	public static ConsoleCommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

	public static int getCurrentTick() {
		return server.getCurrentTick();
	}

	public static boolean isStopping() {
		return server.isStopping();
	}

	public static boolean isPrimaryThread() {
		return server.isPrimaryThread();
	}

	public static BlockData createBlockData(Material material) {
		return server.createBlockData(material);
	}

	public static BlockData createBlockData(String data) throws IllegalArgumentException {
		return server.createBlockData(data);
	}

	public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
		return server.createBossBar(title, color, style, flags);
	}

	public static Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException {
		return server.createInventory(owner, size, title);
	}

	public static MapView createMap(World world) {
		return server.createMap(world);
	}

	public static MapView getMap(int id) {
		return server.getMap(id);
	}

	public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
		return server.getTag(registry, tag, clazz);
	}
}
