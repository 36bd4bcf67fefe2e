// Stand-in runtime for the Paper server (the host is not served here): a player.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.attribute.Attribute;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player. What is shown to it (messages, action bars, titles, books) is kept in heard and printed
 * by the host as plain text; permissions are the operator's (dio.admin defaults to op).
 */
public class Person extends Creature implements Player {
	public final Host host;
	private final String name;
	/** Everything shown to the player, as plain text, oldest first. */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	/** When the player was last online (the host sets it on quit). */
	public long seen = System.currentTimeMillis();
	private final Pack pack = new Pack(this);
	private final Bag ender = new Bag(this, 27, InventoryType.ENDER_CHEST, Component.text("Ender Chest"));
	private final Window own = new Window(this, new Bag(this, 5, InventoryType.CRAFTING, Component.text("Crafting")));
	private Window open;
	private ItemStack cursor;
	private GameMode gameMode = GameMode.SURVIVAL;
	private int food = 20;
	private float saturation = 5;
	private int exp;
	private Scoreboard board;
	private WeatherType weather;
	private Component listName;

	public Person(Host host, String name, UUID id, Location at) {
		super(id, EntityType.PLAYER, at);
		this.host = host;
		this.name = name;
	}

	@Override
	double height() {
		return 1.8;
	}

	@Override
	double eyeHeight() {
		return 1.62;
	}

	@Override
	double base(Attribute a) {
		switch (a) {
			case MOVEMENT_SPEED: return 0.1;
			case ATTACK_DAMAGE: return 1;
			default: return super.base(a);
		}
	}

	/** Keeps and prints one thing shown to the player. */
	void hear(String plain) {
		heard.add(plain);
		host.print(name, plain);
	}

	@Override
	public void sendMessage(String message) {
		hear(Metas.plain(LegacyComponentSerializer.legacySection().deserialize(message)));
	}

	/** The text as the client shows it: translation keys it knows are put in words. */
	private static String shown(Component c) {
		return Metas.plain(c == null ? null : Console.CLIENT.render(c, Locale.US));
	}

	@Override
	public void sendMessage(Component message) {
		hear(shown(message));
	}

	@Override
	public void sendActionBar(Component message) {
		hear(shown(message));
	}

	@Override
	public void showTitle(Title title) {
		String sub = shown(title.subtitle());
		hear(shown(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
	}

	@Override
	public void openBook(Book book) {
		hear(book.pages().stream().map(Metas::plain).collect(Collectors.joining("\n")));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasPermission(String permission) {
		// Any permission name is granted to operators only, with no attachments or declared
		// defaults; on Paper a permission whose default is true is held by every player.
		return isOp();
	}

	@Override
	public boolean isOp() {
		return host.isOp(getUniqueId());
	}

	@Override
	public boolean isOnline() {
		return Bukkit.getPlayer(getUniqueId()) == this;
	}

	@Override
	public Player getPlayer() {
		return isOnline() ? this : null;
	}

	@Override
	public long getLastSeen() {
		return isOnline() ? System.currentTimeMillis() : seen;
	}

	@Override
	boolean immune() {
		return super.immune() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
	}

	/**
	 * PlayerDeathEvent (the inventory is the drops unless kept), its message to the players and the log, then the
	 * player comes back at once, as if respawn were clicked: PlayerRespawnEvent and a move to its location.
	 */
	@Override
	void die(DamageSource source) {
		dead = true;
		List<ItemStack> drops = new ArrayList<>();
		for (ItemStack s : pack.getContents()) if (s != null) drops.add(s.clone());
		Entity by = source == null ? null : source.getCausingEntity();
		// The death message has only these two plain-text forms, unlike the server's translated
		// messages that name the kind of death.
		Component message = Component.text(name + (by == null ? " died" : " was slain by " + by.getName()));
		// Dropped experience, new experience, total and level are all passed as zero, while the
		// server takes them from the player's experience.
		PlayerDeathEvent e = new PlayerDeathEvent(this, source, drops, 0, 0, 0, 0, message, true);
		Bukkit.getPluginManager().callEvent(e);
		if (e.isCancelled()) {
			dead = false;
			setHealth(Math.max(getHealth(), 1));
			return;
		}
		for (Player o : host.getOnlinePlayers()) o.sendMessage(message);
		host.getLogger().info(Metas.plain(message));
		if (!e.getKeepInventory()) {
			pack.clear();
			for (ItemStack d : e.getDrops()) getWorld().dropItemNaturally(getLocation(), d);
		}
		closeInventory();
		new ArrayList<>(getActivePotionEffects()).forEach(p -> removePotionEffect(p.getType()));
		setFireTicks(0);
		food = 20;
		saturation = 5;
		dead = false;
		setHealth(maxHealth());
		// With getRespawnLocation giving null here, the world spawn is used.
		Location back = getRespawnLocation() != null ? getRespawnLocation() : getWorld().getSpawnLocation();
		PlayerRespawnEvent r = new PlayerRespawnEvent(this, back, false, false, false, PlayerRespawnEvent.RespawnReason.DEATH);
		Bukkit.getPluginManager().callEvent(r);
		teleport(r.getRespawnLocation());
	}

	@Override
	public Pack getInventory() {
		return pack;
	}

	@Override
	void hand(ItemStack item) {
		pack.setItemInMainHand(item);
	}

	@Override
	ItemStack hand() {
		return pack.getItemInMainHand();
	}

	@Override
	public Inventory getEnderChest() {
		return ender;
	}

	/** The window open, or the player's own (crafting grid on top) when none is. */
	@Override
	public InventoryView getOpenInventory() {
		return open != null ? open : own;
	}

	/** Closes what is open, fires InventoryOpenEvent and opens unless cancelled (then null). */
	@Override
	public InventoryView openInventory(Inventory inventory) {
		if (open != null) close(InventoryCloseEvent.Reason.OPEN_NEW);
		Window w = new Window(this, inventory);
		InventoryOpenEvent e = new InventoryOpenEvent(w);
		Bukkit.getPluginManager().callEvent(e);
		if (e.isCancelled()) return null;
		open = w;
		if (inventory instanceof Bag b) b.viewer(this, true);
		return w;
	}

	/** Fires InventoryCloseEvent and closes, as the server does; the cursor goes back to the inventory. */
	@Override
	public void closeInventory() {
		close(InventoryCloseEvent.Reason.PLUGIN);
	}

	public void closeInventory(InventoryCloseEvent.Reason reason) {
		close(reason);
	}

	private void close(InventoryCloseEvent.Reason reason) {
		if (open == null) return;
		Window w = open;
		Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(w, reason));
		if (w.getTopInventory() instanceof Bag b) b.viewer(this, false);
		if (open == w) open = null;
		if (cursor != null) pack.addItem(cursor).values().forEach(s -> getWorld().dropItemNaturally(getLocation(), s));
		cursor = null;
	}

	@Override
	public ItemStack getItemOnCursor() {
		return cursor != null ? cursor : new ItemStack(Material.AIR);
	}

	@Override
	public void setItemOnCursor(ItemStack item) {
		cursor = item == null || item.getType().isAir() ? null : item.clone();
	}

	@Override
	public boolean isSleeping() {
		// Always false, whereas the server reports whether the player is in bed.
		return false;
	}

	@Override
	public GameMode getGameMode() {
		return gameMode;
	}

	@Override
	public int getFoodLevel() {
		return food;
	}

	@Override
	public void setFoodLevel(int value) {
		food = value;
	}

	@Override
	public float getSaturation() {
		return saturation;
	}

	@Override
	public void setSaturation(float value) {
		saturation = value;
	}

	@Override
	public void playerListName(Component name) {
		listName = name;
	}

	public Component playerListName() {
		return listName != null ? listName : Component.text(name);
	}

	@Override
	public boolean isSneaking() {
		// Always false, whereas the server reports the sneaking state.
		return false;
	}

	/** Player data is not written anywhere here. */
	@Override
	public void saveData() {
	}

	@Override
	public void playSound(Location location, Sound sound, float volume, float pitch) {
	}

	@Override
	public void sendBlockDamage(Location loc, float progress, int sourceId) {
	}

	/** No bed or anchor is ever set here. */
	@Override
	public Location getRespawnLocation() {
		return null;
	}

	@Override
	public Location getPotentialRespawnLocation() {
		return null;
	}

	@Override
	public void giveExp(int amount) {
		// Points only add to a counter, with no level gained, unlike the server, which turns
		// experience into levels and progress.
		exp += amount;
	}

	@Override
	public boolean getAllowFlight() {
		// Flight follows the game mode here, where the server keeps a flag that setAllowFlight
		// changes.
		return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
	}

	@Override
	public boolean isFlying() {
		return gameMode == GameMode.SPECTATOR;
	}

	@Override
	public Scoreboard getScoreboard() {
		return board != null ? board : Bukkit.getScoreboardManager().getMainScoreboard();
	}

	@Override
	public void setScoreboard(Scoreboard scoreboard) {
		if (scoreboard == null) throw new IllegalArgumentException("Scoreboard cannot be null");
		board = scoreboard;
	}

	@Override
	public WeatherType getPlayerWeather() {
		return weather;
	}

	@Override
	public void setPlayerWeather(WeatherType type) {
		weather = type;
	}

	@Override
	public void resetPlayerWeather() {
		weather = null;
	}

	@Override
	public int getPing() {
		// A fixed zero, where the server reports the measured latency.
		return 0;
	}

	@Override
	public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra) {
	}

	@Override
	public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
			double offsetY, double offsetZ, double extra, T data) {
	}

	@Override
	public String toString() {
		return "Person{" + name + "}";
	}
}
