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

/** The server: everything behind the Bukkit statics. */
public interface Server {
	/**
	 * Unlike Paper's Server, this interface extends neither ForwardingAudience nor
	 * PluginMessageRecipient, so a server here cannot be used as an Audience.
	 */
	Logger getLogger();

	Collection<? extends Player> getOnlinePlayers();

	Player getPlayer(UUID id);

	Player getPlayerExact(String name);

	OfflinePlayer getOfflinePlayer(UUID id);

	/** The player with that name if the server knows one, else null. */
	OfflinePlayer getOfflinePlayerIfCached(String name);

	Entity getEntity(UUID uuid);

	World getWorld(String name);

	World getWorld(UUID uid);

	List<World> getWorlds();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ScoreboardManager getScoreboardManager();

	ItemFactory getItemFactory();

	CommandMap getCommandMap();

	ConsoleCommandSender getConsoleSender();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	int getCurrentTick();

	boolean isStopping();

	boolean isPrimaryThread();

	BlockData createBlockData(Material material);

	BlockData createBlockData(String data) throws IllegalArgumentException;

	BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

	Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException;

	MapView createMap(World world);

	MapView getMap(int id);

	<T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);
}
