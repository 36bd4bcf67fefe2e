// Stand-in runtime for the Paper server (the host is not served here): the server itself.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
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
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/** The server: worlds, players, plug-ins, commands, the scheduler and the tick. */
public final class Host implements Server {
	private static volatile Host current;

	private final File folder;
	private final Thread main = Thread.currentThread();
	private final Logger logger = Logger.getLogger("Server");
	private final Scheduler scheduler = new Scheduler(this);
	private final Plugins plugins = new Plugins(this);
	private final Commands commands = new Commands();
	private final ConsoleSender console = new ConsoleSender(this);
	private final Map<String, Realm> worlds = new LinkedHashMap<>();
	private final Map<UUID, Person> known = new ConcurrentHashMap<>();
	private final Map<UUID, Person> online = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
	private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
	private final Map<Integer, Chart> maps = new HashMap<>();
	private Boards boards;
	private JavaPlugin plugin;
	private volatile int tick;
	private volatile boolean stopping;

	public Host(File folder) {
		this.folder = folder;
		folder.mkdirs();
		// a new server starts with no listeners (tests may start several in one JVM)
		HandlerList.unregisterAll();
		current = this;
		Bukkit.setServer(this);
	}

	public static Host current() {
		return current;
	}

	/** The world with that name, created the first time. */
	public synchronized Realm world(String name) {
		return worlds.computeIfAbsent(name, n -> new Realm(this, n));
	}

	/** Loads the plug-in that plugin.yml on the class path names, then enables it. */
	public JavaPlugin load() {
		Map<String, Object> yml;
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
			yml = new Yaml().load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read plugin.yml", e);
		}
		String name = String.valueOf(yml.get("name"));
		JavaPlugin p;
		try {
			p = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the main class of " + name, e);
		}
		p.init(this, name, String.valueOf(yml.get("version")), new File(folder, "plugins/" + name));
		plugins.add(p);
		Object cmds = yml.get("commands");
		if (cmds instanceof Map<?, ?> m) {
			for (Map.Entry<?, ?> e : m.entrySet()) {
				Map<?, ?> c = e.getValue() instanceof Map<?, ?> v ? v : Map.of();
				Object al = c.get("aliases");
				List<String> aliases = new ArrayList<>();
				if (al instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
				else if (al != null) aliases.add(String.valueOf(al));
				commands.register(name.toLowerCase(Locale.ROOT), new Commands.PluginCommand(
						String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), text(c.get("description")),
						text(c.get("usage")), aliases, (String) c.get("permission"), p));
			}
		}
		logger.info("Loading " + p.getDescription().getFullName());
		p.onLoad();
		logger.info("Enabling " + p.getDescription().getFullName());
		plugins.enable(p);
		plugin = p;
		return p;
	}

	private static String text(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/** Registers the WorldGuard stand-in as plug-in "WorldGuard"; before load(). */
	public void loadWorldGuard() {
		plugins.add(Guard.install(this));
	}

	/** One server tick: the due tasks run. */
	public void tick() {
		// The tick advances only when tick() is called, never on its own as on the server, so
		// scheduled tasks wait for it.
		tick++;
		scheduler.tick(tick);
	}

	/** Runs a command line (no '/') for the sender; false, with "Unknown command", if no plug-in has it. */
	public boolean command(CommandSender sender, String line) {
		if (commands.dispatch(sender, line)) return true;
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
		return false;
	}

	/** Tab completion of a command line (no '/'): the plug-in's, or online player names. */
	public List<String> complete(CommandSender sender, String line) {
		return commands.complete(sender, line);
	}

	public Person join(String name) {
		UUID id = id(name);
		Person p = online.get(id);
		if (p != null) return p;
		p = known.get(id);
		if (p == null) {
			Realm w = worlds.isEmpty() ? world("world") : worlds.values().iterator().next();
			p = new Person(this, name, id, w.getSpawnLocation());
			known.put(id, p);
		}
		online.put(id, p);
		((Realm) p.getWorld()).add(p);
		// Only the join event fires. The login events the server fires before it are not raised.
		PlayerJoinEvent e = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
		plugins.callEvent(e);
		broadcast(e.joinMessage());
		return p;
	}

	public void quit(String name) {
		Person p = (Person) getPlayerExact(name);
		if (p == null) return;
		p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
		PlayerQuitEvent e = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW),
				PlayerQuitEvent.QuitReason.DISCONNECTED);
		plugins.callEvent(e);
		online.remove(p.getUniqueId());
		p.seen = System.currentTimeMillis();
		((Realm) p.getWorld()).remove(p);
		broadcast(e.quitMessage());
	}

	private void broadcast(Component message) {
		if (message == null) return;
		for (Player p : getOnlinePlayers()) p.sendMessage(message);
		console.sendMessage(message);
	}

	/** The stable id of a player name, as an offline-mode server makes it. */
	public static UUID id(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public void op(String name) {
		ops.add(id(name));
	}

	public boolean isOp(UUID id) {
		return ops.contains(id);
	}

	public void entity(Entity e) {
		entities.put(e.getUniqueId(), e);
	}

	public void forget(Entity e) {
		entities.remove(e.getUniqueId(), e);
	}

	/** Disables the plug-ins (they save), then ends the scheduler's work. */
	public void stop() {
		if (stopping) return;
		stopping = true;
		logger.info("Stopping the server");
		List<Plugin> all = new ArrayList<>(List.of(plugins.getPlugins()));
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i) instanceof JavaPlugin jp) plugins.disable(jp);
		scheduler.shutdown();
		for (Realm w : worlds.values()) w.save();
	}

	/** What a player (or the console) is shown, as plain text. */
	public void print(String who, String plain) {
		System.out.println("[" + who + "] " + plain);
	}

	/** The server's folder. */
	public File folder() {
		return folder;
	}

	/** The plug-in load() loaded. */
	public JavaPlugin plugin() {
		return plugin;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		synchronized (online) {
			// A snapshot copy, where the server returns a live unmodifiable view.
			return List.copyOf(online.values());
		}
	}

	@Override
	public Player getPlayer(UUID id) {
		return online.get(id);
	}

	@Override
	public Player getPlayerExact(String name) {
		for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	@Override
	public OfflinePlayer getOfflinePlayer(UUID id) {
		Person p = known.get(id);
		return p != null ? p : new Stranger(id);
	}

	@Override
	public OfflinePlayer getOfflinePlayerIfCached(String name) {
		for (Person p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	@Override
	public Entity getEntity(UUID uuid) {
		return entities.get(uuid);
	}

	@Override
	public synchronized World getWorld(String name) {
		return worlds.get(name);
	}

	@Override
	public synchronized World getWorld(UUID uid) {
		for (Realm w : worlds.values()) if (w.getUID().equals(uid)) return w;
		return null;
	}

	@Override
	public synchronized List<World> getWorlds() {
		return List.copyOf(worlds.values());
	}

	@Override
	public PluginManager getPluginManager() {
		return plugins;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public synchronized ScoreboardManager getScoreboardManager() {
		if (boards == null) boards = new Boards();
		return boards;
	}

	@Override
	public ItemFactory getItemFactory() {
		return Metas.FACTORY;
	}

	@Override
	public CommandMap getCommandMap() {
		return commands;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		return command(sender, commandLine);
	}

	@Override
	public int getCurrentTick() {
		return tick;
	}

	@Override
	public boolean isStopping() {
		return stopping;
	}

	@Override
	public boolean isPrimaryThread() {
		// The main thread is whichever thread built this Host.
		return Thread.currentThread() == main;
	}

	@Override
	public BlockData createBlockData(Material material) {
		return Shapes.of(material);
	}

	@Override
	public BlockData createBlockData(String data) throws IllegalArgumentException {
		return Shapes.parse(data);
	}

	@Override
	public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
		return new Bar(title, color, style, flags);
	}

	@Override
	public Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException {
		if (size < 9 || size > 54 || size % 9 != 0)
			throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
		return new Bag(owner, size, InventoryType.CHEST, title);
	}

	@Override
	public synchronized MapView createMap(World world) {
		Chart c = new Chart(maps.size(), world);
		maps.put(maps.size(), c);
		return c;
	}

	@Override
	public synchronized MapView getMap(int id) {
		return maps.get(id);
	}

	/** The Tag constant with that key: item tags are the ITEMS_ ones. */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
		// Only Material tags of the block and item registries are found. Fluid, entity-type and
		// other tags give null here, unlike the server.
		if (clazz != Material.class) return null;
		boolean items = Tag.REGISTRY_ITEMS.equals(registry);
		if (!items && !Tag.REGISTRY_BLOCKS.equals(registry)) return null;
		for (Field f : Tag.class.getFields()) {
			// Item tags are told from block tags only by the ITEMS_ prefix of the field name.
			if (!Tag.class.isAssignableFrom(f.getType()) || f.getName().startsWith("ITEMS_") != items) continue;
			try {
				Tag<?> t = (Tag<?>) f.get(null);
				if (t.getKey().equals(tag)) return (Tag<T>) t;
			} catch (IllegalAccessException e) {
				logger.log(Level.WARNING, "Cannot read Tag." + f.getName(), e);
			}
		}
		return null;
	}

	/** A player the server has never seen. */
	private record Stranger(UUID id) implements OfflinePlayer {
		@Override
		public boolean isOnline() {
			return false;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public UUID getUniqueId() {
			return id;
		}

		@Override
		public Player getPlayer() {
			return null;
		}

		@Override
		public long getLastSeen() {
			return 0;
		}
	}
}
