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

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.renderer.TranslatableComponentRenderer;
import net.kyori.adventure.translation.Translator;
import org.bukkit.GameMode;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** The console example: starts the server with the plug-in, ticks 20 times a second, runs stdin's lines. */
public final class Console {
	private static final String USAGE = "usage: COMMAND... | join|quit|op NAME | wait SECONDS | stop | NAME /COMMAND... | NAME TEXT"
			+ " | NAME place|give|hold|put|eat|kill ... | NAME break|click|tp x y z | NAME sign x y z a|b|c|d | NAME close";
	// what the client does with the default chat format
	private static final TranslatableComponentRenderer<Locale> CLIENT = TranslatableComponentRenderer
			.usingTranslationSource(new Translator() {
				@Override
				public Key name() {
					return Key.key("standin", "client");
				}

				@Override
				public MessageFormat translate(String key, Locale locale) {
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
				if (!call(new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR);
			}
			case "sign" -> sign(p, block(p, w, 2), after(line, 5));
			case "click" -> {
				Block b = block(p, w, 2);
				ItemStack hand = inv.getItemInMainHand();
				PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
						empty(hand) ? null : hand, b, BlockFace.UP, EquipmentSlot.HAND));
				if (e.useInteractedBlock() != Event.Result.DENY && b.getState() instanceof Container c)
					p.openInventory(c.getInventory());
			}
			case "tp" -> {
				Location from = p.getLocation();
				Location to = new Location(p.getWorld(), number(w, 2), number(w, 3), number(w, 4), from.getYaw(), from.getPitch());
				PlayerTeleportEvent e = call(new PlayerTeleportEvent(p, from, to, PlayerTeleportEvent.TeleportCause.COMMAND));
				if (!e.isCancelled()) p.teleport(e.getTo());
			}
			case "give" -> {
				for (ItemStack left : inv.addItem(new ItemStack(material(w, 2), count(w, 3))).values())
					System.out.println(p.getName() + "'s inventory is full: " + left.getAmount() + " left out");
			}
			case "hold" -> inv.setItemInMainHand(new ItemStack(material(w, 2), count(w, 3)));
			case "put" -> put(p, new ItemStack(material(w, 2), (int) number(w, 3)));
			case "close" -> ((Person) p).closeInventory(InventoryCloseEvent.Reason.PLAYER);
			case "eat" -> eat(p, material(w, 2));
			case "kill" -> kill(p, w);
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

	/** The item goes on the cursor and is clicked into the first slot that takes it. */
	private void put(Player p, ItemStack item) {
		InventoryView v = p.getOpenInventory();
		Inventory top = v == null ? null : v.getTopInventory();
		if (top == null || top.getType() == InventoryType.CRAFTING) throw new Usage(p.getName() + " has no inventory open");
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
		}
		p.setItemOnCursor(null);
	}

	private void eat(Player p, Material m) {
		if (!m.isEdible()) throw new Usage(m + " is not food");
		PlayerInventory inv = p.getInventory();
		ItemStack hand = inv.getItemInMainHand();
		boolean fromHand = !empty(hand) && hand.getType() == m;
		ItemStack one = new ItemStack(m);
		if (call(new PlayerItemConsumeEvent(p, one, EquipmentSlot.HAND)).isCancelled() || !fromHand) return;
		hand.setAmount(hand.getAmount() - 1);
		inv.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
	}

	/** The mob is spawned next to the player and dies at once with the player as its killer. */
	private void kill(Player p, String[] w) {
		EntityType type;
		try {
			type = EntityType.valueOf(word(w, 2).toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new Usage("unknown entity type " + w[2]);
		}
		Entity e = p.getWorld().spawnEntity(p.getLocation().clone().add(1, 0, 0), type);
		if (!(e instanceof LivingEntity mob)) {
			e.remove();
			throw new Usage(type + " is not a mob");
		}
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
		if (!call(new EntityDeathEvent(mob, by, new ArrayList<>())).isCancelled()) mob.remove();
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
