// Stand-in runtime for the Paper server (the host is not served here): the console start and its verbs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;
import com.sk89q.worldguard.protection.flags.StateFlag;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.renderer.TranslatableComponentRenderer;
import net.kyori.adventure.translation.Translator;
import org.bukkit.ExplosionResult;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

/** The console example: starts the server with the plug-in, ticks 20 times a second, runs stdin's lines. */
public final class Console {
	private static final String USAGE = "usage: COMMAND... | join|quit|op NAME | wait SECONDS | stop | gamerule pvp true|false"
			+ " | spawn TYPE x y z | explode x y z [radius] | region ID x1 y1 z1 x2 y2 z2 [allow|deny] | NAME /COMMAND... | NAME TEXT"
			+ " | NAME place|give|hold|put|take|eat|kill|hit|hurt ... | NAME break|click|tp|walk x y z"
			+ " | NAME smelt x y z MATERIAL n | NAME sign x y z a|b|c|d | NAME book TITLE|page|... | NAME close";
	// what the client does with the default chat format and with the names of materials
	static final TranslatableComponentRenderer<Locale> CLIENT = TranslatableComponentRenderer
			.usingTranslationSource(new Translator() {
				@Override
				public Key name() {
					return Key.key("standin", "client");
				}

				@Override
				public MessageFormat translate(String key, Locale locale) {
					if (key.startsWith("item.minecraft.") || key.startsWith("block.minecraft."))
						return new MessageFormat(key.substring(key.indexOf(".minecraft.") + 11).replace('_', ' '), locale);
					return key.equals("chat.type.text") ? new MessageFormat("<{0}> {1}", locale) : null;
				}
			});

	private final Host host;
	private volatile boolean stopped;

	/** Starts the server in the folder with world "world" and the plug-in (and WorldGuard's stand-in if asked). */
	public Console(File folder, boolean worldGuard) {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
			System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		host = new Host(folder);
		host.world("world");
		if (worldGuard) host.loadWorldGuard();
		host.load();
	}

	public static void main(String[] args) throws InterruptedException {
		Console c = new Console(new File("run"), List.of(args).contains("--worldguard"));
		Object end = new Object();
		BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = in.readLine()) != null;) lines.add(l);
			} catch (IOException e) {
				e.printStackTrace();
			}
			lines.add(end);
		}, "Console reader");
		reader.setDaemon(true);
		reader.start();
		long next = System.nanoTime();
		while (!c.stopped) {
			c.host.tick();
			next += 50_000_000L;
			if (next < System.nanoTime() - 1_000_000_000L) next = System.nanoTime();
			for (Object l; !c.stopped && (l = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;)
				c.run(l == end ? "stop" : (String) l);
		}
		System.exit(0);
	}

	public Host host() {
		return host;
	}

	/** Runs one line on this (the server) thread; bad lines print the usage, failures their stack trace. */
	public void run(String line) {
		line = line.trim();
		if (line.isEmpty() || stopped) return;
		try {
			verb(line, line.split("\\s+"));
		} catch (Usage u) {
			System.out.println(u.getMessage());
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	private void verb(String line, String[] w) throws InterruptedException {
		switch (w[0]) {
			case "stop" -> {
				stopped = true;
				host.stop();
				return;
			}
			case "wait" -> {
				// The ticks run back to back with no sleep, so "wait 2" runs 40 ticks at once
				// rather than over two seconds as on a server.
				long ticks = Math.round(number(w, 1) * 20);
				for (long i = 0; i < ticks; i++) host.tick();
				return;
			}
			case "join" -> {
				host.join(word(w, 1));
				return;
			}
			case "quit" -> {
				host.quit(word(w, 1));
				return;
			}
			case "op" -> {
				host.op(word(w, 1));
				return;
			}
			case "spawn" -> {
				spawn(mobType(w, 1), new Location(host.world("world"), number(w, 2), number(w, 3), number(w, 4)));
				return;
			}
			case "explode" -> {
				explode(new Location(host.world("world"), number(w, 1), number(w, 2), number(w, 3)),
						w.length > 4 ? (float) number(w, 4) : 3);
				return;
			}
			case "region" -> {
				region(w);
				return;
			}
			case "gamerule" -> {
				if (!word(w, 1).equals("pvp")) throw new Usage("the only game rule here: gamerule pvp true|false");
				host.world("world").setGameRule(GameRules.PVP, Boolean.parseBoolean(word(w, 2)));
				System.out.println("Gamerule pvp is now set to: " + host.world("world").getGameRuleValue(GameRules.PVP));
				return;
			}
			default -> {
			}
		}
		if (host.getCommandMap().getCommand(w[0]) != null) {
			host.command(host.getConsoleSender(), line);
			return;
		}
		Player p = host.getPlayerExact(w[0]);
		if (p == null) throw new Usage(w.length > 1 ? w[0] + " is not online" : "unknown line; " + USAGE);
		String rest = after(line, 1);
		if (rest.isEmpty()) throw new Usage("nothing for " + w[0] + " to do; " + USAGE);
		if (rest.startsWith("/")) {
			PlayerCommandPreprocessEvent e = call(new PlayerCommandPreprocessEvent(p, rest));
			if (!e.isCancelled()) host.command(p, e.getMessage().substring(1));
			return;
		}
		PlayerInventory inv = p.getInventory();
		switch (w[1]) {
			case "place" -> place(p, material(w, 2), block(p, w, 3));
			case "break" -> {
				Block b = block(p, w, 2);
				// Only the block turns to air: no drops or experience follow, whatever a handler
				// sets on the event, unlike the server.
				if (!call(new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR);
			}
			case "sign" -> sign(p, block(p, w, 2), after(line, 5));
			case "click" -> {
				Block b = block(p, w, 2);
				ItemStack hand = inv.getItemInMainHand();
				PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
						empty(hand) ? null : hand, b, BlockFace.UP, EquipmentSlot.HAND));
				// Only useInteractedBlock is consulted and only containers react; other blocks do
				// nothing and the held item is never used, unlike on the server.
				if (e.useInteractedBlock() != Event.Result.DENY && b.getState() instanceof Container c)
					p.openInventory(c.getInventory());
			}
			case "tp" -> {
				Location from = p.getLocation();
				Location to = new Location(p.getWorld(), number(w, 2), number(w, 3), number(w, 4), from.getYaw(), from.getPitch());
				PlayerTeleportEvent e = call(new PlayerTeleportEvent(p, from, to, PlayerTeleportEvent.TeleportCause.COMMAND));
				if (!e.isCancelled()) p.teleport(e.getTo());
			}
			case "give" -> give(p, new ItemStack(material(w, 2), count(w, 3)));
			case "hold" -> inv.setItemInMainHand(new ItemStack(material(w, 2), count(w, 3)));
			case "put" -> put(p, material(w, 2), (int) number(w, 3));
			case "take" -> take(p, material(w, 2), w.length > 3 ? (int) number(w, 3) : -1);
			case "close" -> ((Person) p).closeInventory(InventoryCloseEvent.Reason.PLAYER);
			case "eat" -> eat(p, material(w, 2));
			case "kill" -> kill(p, w);
			case "hit" -> {
				Player other = host.getPlayerExact(word(w, 2));
				hit(p, other != null ? other : mob(p, w, 2), number(w, 3));
			}
			case "hurt" -> p.damage(number(w, 3), mob(p, w, 2));
			case "smelt" -> smelt(p, block(p, w, 2), material(w, 5), (int) number(w, 6));
			case "book" -> book(p, after(line, 2));
			case "walk" -> walk(p, new Location(p.getWorld(), number(w, 2), number(w, 3), number(w, 4),
					p.getLocation().getYaw(), p.getLocation().getPitch()));
			default -> chat(p, rest);
		}
	}

	/** Places the block first, as the server does, and puts the old one back if the event is cancelled; chests join. */
	private void place(Player p, Material m, Block b) {
		if (!m.isBlock()) throw new Usage(m + " is not a block");
		PlayerInventory inv = p.getInventory();
		ItemStack hand = inv.getItemInMainHand();
		boolean fromHand = !empty(hand) && hand.getType() == m;
		BlockState before = b.getState();
		b.setType(m);
		BlockPlaceEvent e = call(new BlockPlaceEvent(b, before, b.getRelative(BlockFace.DOWN),
				fromHand ? hand : new ItemStack(m), p, true, EquipmentSlot.HAND));
		if (e.isCancelled() || !e.canBuild()) {
			before.update(true, false);
			return;
		}
		States.join((Spot) b);
		if (fromHand && p.getGameMode() != GameMode.CREATIVE) {
			hand.setAmount(hand.getAmount() - 1);
			inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
		}
	}

	private void sign(Player p, Block b, String text) {
		if (!Tag.ALL_SIGNS.isTagged(b.getType())) b.setType(Material.OAK_SIGN);
		String[] given = text.split("\\|", -1);
		List<Component> lines = new ArrayList<>();
		for (int i = 0; i < 4; i++) lines.add(Component.text(i < given.length ? given[i] : ""));
		SignChangeEvent e = call(new SignChangeEvent(b, p, lines, Side.FRONT));
		if (e.isCancelled()) return;
		Sign s = (Sign) b.getState();
		SignSide side = s.getSide(Side.FRONT);
		for (int i = 0; i < 4; i++) side.line(i, e.line(i));
		s.update(true);
	}

	/**
	 * The item goes on the cursor and is clicked into the first slot that takes it: taken from the first
	 * stack of it in the player's inventory (its meta kept), or a new one when the player has none.
	 */
	private void put(Player p, Material m, int n) {
		InventoryView v = open(p);
		Inventory top = v.getTopInventory();
		ItemStack own = null;
		for (ItemStack s : p.getInventory().getStorageContents()) if (own == null && !empty(s) && s.getType() == m) own = s;
		ItemStack item = own == null ? new ItemStack(m, n) : own.clone();
		if (own != null) item.setAmount(Math.min(n, own.getAmount()));
		int slot = -1;
		for (int i = 0; i < top.getSize() && slot < 0; i++) {
			ItemStack s = top.getItem(i);
			if (!empty(s) && s.isSimilar(item) && s.getAmount() < s.getType().getMaxStackSize()) slot = i;
		}
		if (slot < 0) slot = top.firstEmpty();
		if (slot < 0) throw new Usage("the open inventory is full");
		p.setItemOnCursor(item);
		InventoryClickEvent e = call(new InventoryClickEvent(v, InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT,
				InventoryAction.PLACE_ALL));
		if (!e.isCancelled()) {
			ItemStack s = top.getItem(slot);
			if (empty(s)) top.setItem(slot, item);
			else {
				s.setAmount(Math.min(s.getType().getMaxStackSize(), s.getAmount() + item.getAmount()));
				top.setItem(slot, s);
			}
			if (own != null) own.setAmount(own.getAmount() - item.getAmount());
		}
		p.setItemOnCursor(null);
	}

	/**
	 * The click that picks up the first stack of m in the open inventory; unless cancelled n of it (all if n < 0)
	 * go into the player's inventory.
	 */
	private void take(Player p, Material m, int n) {
		InventoryView v = open(p);
		Inventory top = v.getTopInventory();
		int slot = -1;
		for (int i = 0; i < top.getSize() && slot < 0; i++) if (!empty(top.getItem(i)) && top.getItem(i).getType() == m) slot = i;
		if (slot < 0) throw new Usage("no " + m + " in the open inventory");
		if (call(new InventoryClickEvent(v, InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL))
				.isCancelled()) return;
		ItemStack s = top.getItem(slot);
		if (empty(s)) return;
		ItemStack taken = s.clone();
		taken.setAmount(n < 0 ? s.getAmount() : Math.min(n, s.getAmount()));
		s.setAmount(s.getAmount() - taken.getAmount());
		top.setItem(slot, s);
		give(p, taken);
	}

	/** The window the player has open on top of its own inventory. */
	private static InventoryView open(Player p) {
		InventoryView v = p.getOpenInventory();
		Inventory top = v == null ? null : v.getTopInventory();
		if (top == null || top.getType() == InventoryType.CRAFTING) throw new Usage(p.getName() + " has no inventory open");
		return v;
	}

	private static void give(Player p, ItemStack item) {
		for (ItemStack left : p.getInventory().addItem(item).values())
			System.out.println(p.getName() + "'s inventory is full: " + left.getAmount() + " left out");
	}

	private void eat(Player p, Material m) {
		if (!m.isEdible()) throw new Usage(m + " is not food");
		PlayerInventory inv = p.getInventory();
		ItemStack hand = inv.getItemInMainHand();
		boolean fromHand = !empty(hand) && hand.getType() == m;
		ItemStack one = new ItemStack(m);
		// Only the held stack shrinks, and only when m is the item held. Hunger and saturation
		// stay as they were, and an item or replacement a handler sets on the event is ignored,
		// unlike on the server.
		if (call(new PlayerItemConsumeEvent(p, one, EquipmentSlot.HAND)).isCancelled() || !fromHand) return;
		hand.setAmount(hand.getAmount() - 1);
		inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
	}

	/** The mob is spawned next to the player and dies at once with the player as its killer. */
	private void kill(Player p, String[] w) {
		LivingEntity mob = (LivingEntity) p.getWorld().spawnEntity(p.getLocation().clone().add(1, 0, 0), mobType(w, 2));
		mob.setKiller(p);
		DamageSource by = new DamageSource() {
			@Override
			public Entity getCausingEntity() {
				return p;
			}

			@Override
			public Entity getDirectEntity() {
				return p;
			}
		};
		// The drops list is empty and no experience is given, where the server passes the mob's
		// loot; nothing is dropped either way.
		if (!call(new EntityDeathEvent(mob, by, new ArrayList<>())).isCancelled()) mob.remove();
	}

	/** The strike goes through damage(amount, source); with a bow in hand it is an arrow the player shoots. */
	private void hit(Player p, LivingEntity target, double damage) {
		ItemStack bow = p.getInventory().getItemInMainHand();
		if (empty(bow) || bow.getType() != Material.BOW) {
			target.damage(damage, p);
			return;
		}
		// The arrow has no flight: it is moved straight onto the target, then removed whether or
		// not it hit, where a server arrow flies and may stay stuck.
		Arrow arrow = (Arrow) p.getWorld().spawnEntity(p.getEyeLocation(), EntityType.ARROW);
		arrow.setShooter(p);
		if (!call(new EntityShootBowEvent(p, bow, new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, 1, false))
				.isCancelled() && !call(new ProjectileLaunchEvent(arrow)).isCancelled() && arrow.teleport(target.getLocation())
				&& !call(new ProjectileHitEvent(arrow, target)).isCancelled())
			target.damage(damage, arrow);
		arrow.remove();
	}

	/** The living mob of that type nearest the player within 16 blocks, else a new one beside the player. */
	private static LivingEntity mob(Player p, String[] w, int i) {
		EntityType type = mobType(w, i);
		Location at = p.getLocation();
		LivingEntity near = null;
		for (Entity e : p.getWorld().getNearbyEntities(at, 16, 16, 16, e -> e.getType() == type && !e.isDead())) {
			double d = e.getLocation().distance(at);
			if (d <= 16 && (near == null || d < near.getLocation().distance(at))) near = (LivingEntity) e;
		}
		if (near != null) return near;
		System.out.println("No living " + type + " within 16 blocks of " + p.getName() + ": one spawned beside " + p.getName());
		return (LivingEntity) p.getWorld().spawnEntity(at.clone().add(1, 0, 0), type);
	}

	/** A mob appears by natural spawning: PreCreatureSpawnEvent, then CreatureSpawnEvent; it stays unless cancelled. */
	private void spawn(EntityType type, Location at) {
		boolean stays = !call(new PreCreatureSpawnEvent(at, type, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled();
		if (stays) {
			LivingEntity mob = (LivingEntity) at.getWorld().spawnEntity(at, type);
			stays = !call(new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled();
			if (!stays) mob.remove();
		}
		if (!stays) System.out.println("The natural spawn of " + type + " at " + place(at) + " was cancelled");
	}

	/** A lit TNT explodes: the blocks within the radius that the handlers leave in the list break. */
	private void explode(Location at, float radius) {
		Entity tnt = at.getWorld().spawnEntity(at, EntityType.TNT);
		List<Block> blocks = new ArrayList<>(), broke = List.of();
		if (!call(new ExplosionPrimeEvent(tnt, radius, false)).isCancelled()) {
			// The radius is not read back from the event, so a radius a handler changes has no
			// effect here, unlike on the server.
			int r = (int) Math.ceil(radius);
			for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
				Block b = at.getBlock().getRelative(x, y, z);
				// Every solid block in the sphere counts, whatever its blast resistance, bedrock
				// included, whereas the server traces rays that resistant blocks stop. With radius
				// 3, the offset (2,2,1) counts because its squares sum to 9, while (2,2,2) does
				// not because they sum to 12.
				if (x * x + y * y + z * z <= radius * radius && !b.getType().isAir() && !b.isLiquid()) blocks.add(b);
			}
			EntityExplodeEvent e = call(new EntityExplodeEvent(tnt, at, new ArrayList<>(blocks), 1 / radius,
					ExplosionResult.DESTROY));
			if (!e.isCancelled()) {
				blocks.removeAll(e.blockList());
				broke = e.blockList();
			}
		}
		tnt.remove();
		Set<Material> spared = new LinkedHashSet<>();
		for (Block b : blocks) spared.add(b.getType());
		// Broken blocks turn straight to air; the event's yield is not used and nothing drops,
		// unlike the server.
		for (Block b : broke) b.setType(Material.AIR);
		System.out.println("The explosion at " + place(at) + " broke " + broke.size() + " blocks and spared " + blocks.size()
				+ (spared.isEmpty() ? "" : ": " + spared));
	}

	/** A WorldGuard region in world "world", with the flag dio set when given. */
	private void region(String[] w) {
		if (!(host.getPluginManager().getPlugin("WorldGuard") instanceof Guard g))
			throw new Usage("region needs the start with --worldguard");
		int[] c = new int[6];
		for (int i = 0; i < 6; i++) c[i] = (int) Math.floor(number(w, i + 2));
		g.region(word(w, 1), host.world("world"), c[0], c[1], c[2], c[3], c[4], c[5]);
		if (w.length > 8) g.flag(w[1], "dio", switch (w[8].toLowerCase(Locale.ROOT)) {
			case "allow" -> StateFlag.State.ALLOW;
			case "deny" -> StateFlag.State.DENY;
			default -> throw new Usage("allow or deny, not " + w[8]);
		});
	}

	/**
	 * The furnace smelts n items into m, a FurnaceSmeltEvent each (the source named after the result: BEEF for
	 * COOKED_BEEF; nothing here knows recipes), then the player takes out what it made.
	 */
	private void smelt(Player p, Block b, Material m, int n) {
		if (b.getType() != Material.FURNACE && b.getType() != Material.SMOKER && b.getType() != Material.BLAST_FURNACE)
			throw new Usage("no furnace at " + place(b.getLocation()));
		Material raw = Material.matchMaterial(m.name().replace("COOKED_", "").replace("BAKED_", ""));
		int made = 0;
		for (int i = 0; i < n; i++)
			if (!call(new FurnaceSmeltEvent(b, new ItemStack(raw), new ItemStack(m))).isCancelled()) made++;
		if (made == 0) return;
		// The experience is 0 and a value a handler sets with setExpToDrop is ignored, where the
		// server computes experience from the recipes and drops what the event holds.
		call(new FurnaceExtractEvent(p, b, m, made, 0));
		give(p, new ItemStack(m, made));
	}

	/** The player holds a book it signed: that title, those pages. */
	private static void book(Player p, String text) {
		if (text.isEmpty()) throw new Usage("usage: NAME book TITLE|page|...");
		String[] parts = text.split("\\|", -1);
		ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
		BookMeta meta = (BookMeta) book.getItemMeta();
		meta.title(Component.text(parts[0]));
		meta.author(Component.text(p.getName()));
		List<Component> pages = new ArrayList<>();
		for (int i = 1; i < parts.length; i++) pages.add(Component.text(parts[i]));
		meta.pages(pages);
		book.setItemMeta(meta);
		p.getInventory().setItemInMainHand(book);
	}

	/**
	 * The client reports a move: the server takes the new place, then the event, which may cancel it or send the
	 * player elsewhere (a handler may also have moved the player itself).
	 */
	private void walk(Player p, Location to) {
		Location from = p.getLocation();
		p.teleport(to);
		PlayerMoveEvent e = call(new PlayerMoveEvent(p, from, to.clone()));
		if (p.getLocation().equals(to) && e.isCancelled()) p.teleport(from);
		else if (p.getLocation().equals(to) && !e.getTo().equals(to)) p.teleport(e.getTo());
		if (!p.getLocation().equals(to))
			System.out.println(p.getName() + " did not stay there: now at " + place(p.getLocation()));
	}

	/** Paper's chat: AsyncChatEvent on a chat thread, then the rendered message to every viewer. */
	private void chat(Player p, String text) throws InterruptedException {
		Set<Audience> viewers = new LinkedHashSet<>(host.getOnlinePlayers());
		viewers.add(host.getConsoleSender());
		Component message = Component.text(text);
		AsyncChatEvent e = new AsyncChatEvent(true, p, viewers, ChatRenderer.defaultRenderer(), message, message, null);
		Thread t = new Thread(() -> {
			host.getPluginManager().callEvent(e);
			if (e.isCancelled()) return;
			for (Audience a : e.viewers())
				a.sendMessage(CLIENT.render(e.renderer().render(p, Component.text(p.getName()), e.message(), a), Locale.US));
		}, "Async Chat Thread");
		t.start();
		// The server thread waits here for the chat thread, so handlers and messages finish before
		// the next line runs; a real server does not wait for chat.
		t.join();
	}

	private <E extends Event> E call(E event) {
		host.getPluginManager().callEvent(event);
		return event;
	}

	private static boolean empty(ItemStack s) {
		return s == null || s.getType().isAir() || s.getAmount() <= 0;
	}

	/** The line after its first n words. */
	private static String after(String line, int n) {
		String rest = line;
		for (int i = 0; i < n; i++) {
			int sp = rest.indexOf(' ');
			if (sp < 0) return "";
			rest = rest.substring(sp).stripLeading();
		}
		return rest;
	}

	private static String word(String[] w, int i) {
		if (i >= w.length) throw new Usage("missing word " + (i + 1) + " in: " + String.join(" ", w));
		return w[i];
	}

	private static double number(String[] w, int i) {
		try {
			return Double.parseDouble(word(w, i));
		} catch (NumberFormatException e) {
			throw new Usage("not a number: " + w[i]);
		}
	}

	private static int count(String[] w, int i) {
		return i < w.length ? (int) number(w, i) : 1;
	}

	/** A type of mob: living, and not a player. */
	private static EntityType mobType(String[] w, int i) {
		EntityType type;
		try {
			type = EntityType.valueOf(word(w, i).toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new Usage("unknown entity type " + w[i]);
		}
		Class<?> c = type.getEntityClass();
		if (c == null || !LivingEntity.class.isAssignableFrom(c) || Player.class.isAssignableFrom(c))
			throw new Usage(type + " is not a mob; " + USAGE);
		return type;
	}

	private static String place(Location l) {
		return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
	}

	private static Material material(String[] w, int i) {
		Material m = Material.matchMaterial(word(w, i));
		if (m == null) throw new Usage("unknown material " + w[i]);
		return m;
	}

	private static Block block(Player p, String[] w, int i) {
		return p.getWorld().getBlockAt((int) Math.floor(number(w, i)), (int) Math.floor(number(w, i + 1)),
				(int) Math.floor(number(w, i + 2)));
	}

	/** A line that does not parse. */
	private static final class Usage extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Usage(String message) {
			super(message);
		}
	}
}
