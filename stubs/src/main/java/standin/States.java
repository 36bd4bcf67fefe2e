// Stand-in runtime for the Paper server (the host is not served here): block states, signs and containers.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/** The states getState returns: live (reading the world) or snapshots that update() writes back. */
public final class States {
	/** Block entities that are neither signs nor containers. */
	private static final Set<String> TILES = Set.of("ENDER_CHEST", "BEACON", "SPAWNER", "TRIAL_SPAWNER", "VAULT", "LECTERN",
			"BELL", "CAMPFIRE", "SOUL_CAMPFIRE", "CONDUIT", "ENCHANTING_TABLE", "JUKEBOX", "BEEHIVE", "BEE_NEST",
			"DAYLIGHT_DETECTOR", "COMPARATOR", "DECORATED_POT", "CHISELED_BOOKSHELF", "SCULK_SENSOR",
			"CALIBRATED_SCULK_SENSOR", "SCULK_CATALYST", "SCULK_SHRIEKER", "END_GATEWAY", "END_PORTAL", "STRUCTURE_BLOCK",
			"JIGSAW", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "CREAKING_HEART",
			"SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL");

	private States() {
	}

	/** What a block entity keeps besides its data, per block in the Realm: sign text, inventory, persistent data. */
	static final class Keep {
		final Component[][] lines = {blank(), blank()};
		final boolean[] glowing = new boolean[2];
		boolean waxed;
		Data data;
		Bag bag;
		/** The inventory read back from the world's file, until the block's bag is made. */
		ItemStack[] saved;

		private static Component[] blank() {
			return new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
		}

		synchronized Data data() {
			if (data == null) data = new Data();
			return data;
		}

		/** Copies the sign's text into the other (inventory and data stay the block's own, shared by all its states). */
		synchronized void copyTo(Keep other) {
			for (int s = 0; s < 2; s++) {
				other.lines[s] = lines[s].clone();
				other.glowing[s] = glowing[s];
			}
			other.waxed = waxed;
		}
	}

	static boolean chest(String n) {
		return n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.endsWith("COPPER_CHEST");
	}

	/** The container's inventory type, or null. */
	static InventoryType inventory(String n) {
		if (chest(n)) return InventoryType.CHEST;
		if (n.endsWith("SHULKER_BOX")) return InventoryType.SHULKER_BOX;
		return switch (n) {
			case "BARREL", "FURNACE", "BLAST_FURNACE", "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "CRAFTER" -> InventoryType.valueOf(n);
			case "BREWING_STAND" -> InventoryType.BREWING;
			default -> null;
		};
	}

	/** Whether the material has a block entity. */
	static boolean tile(Material m) {
		String n = m.name();
		return n.endsWith("_SIGN") || inventory(n) != null || TILES.contains(n) || n.endsWith("_BANNER")
				|| n.endsWith("_BED") || n.endsWith("_HEAD") || n.endsWith("_SKULL");
	}

	/** The block's state, live or a snapshot. */
	static BlockState of(Spot at, boolean live) {
		String n = at.getType().name();
		if (n.endsWith("_SIGN")) return new Plaque(at, live);
		InventoryType inv = inventory(n);
		if (inv != null) return chest(n) ? new Crate(at, live, inv) : new Box(at, live, inv);
		return tile(at.getType()) ? new Tile(at, live) : new Plain(at, live);
	}

	/** Any block: its data, kept (snapshot) or read from the world (live). */
	static class Plain implements BlockState {
		final Spot block;
		final BlockData data;

		Plain(Spot block, boolean live) {
			this.block = block;
			this.data = live ? null : block.getBlockData();
		}

		@Override
		public Block getBlock() {
			return block;
		}

		@Override
		public BlockData getBlockData() {
			return data == null ? block.getBlockData() : data.clone();
		}

		@Override
		public Material getType() {
			return data == null ? block.getType() : data.getMaterial();
		}

		@Override
		public boolean update(boolean force) {
			return update(force, true);
		}

		@Override
		public boolean update(boolean force, boolean applyPhysics) {
			if (!force && block.getType() != getType()) return false;
			if (data != null) block.setBlockData(data, applyPhysics);
			write();
			return true;
		}

		/** Writes what the state keeps besides its data. */
		void write() {
		}

		@Override
		public void setMetadata(String key, MetadataValue value) {
			block.setMetadata(key, value);
		}

		@Override
		public List<MetadataValue> getMetadata(String key) {
			return block.getMetadata(key);
		}

		@Override
		public boolean hasMetadata(String key) {
			return block.hasMetadata(key);
		}

		@Override
		public void removeMetadata(String key, Plugin owner) {
			block.removeMetadata(key, owner);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{" + block + ", " + getBlockData().getAsString() + "}";
		}
	}

	/** A block entity: its Keep is the world's (live) or a copy (snapshot). */
	static class Tile extends Plain implements TileState {
		final Keep keep;

		Tile(Spot block, boolean live) {
			super(block, live);
			Keep own = block.realm.keep(block);
			if (live) {
				keep = own;
			} else {
				keep = new Keep();
				own.copyTo(keep);
			}
		}

		@Override
		void write() {
			if (data != null) keep.copyTo(block.realm.keep(block));
		}

		@Override
		public PersistentDataContainer getPersistentDataContainer() {
			return block.realm.keep(block).data();
		}
	}

	/** A sign, with its two sides. */
	static final class Plaque extends Tile implements Sign {
		Plaque(Spot block, boolean live) {
			super(block, live);
		}

		@Override
		public SignSide getSide(Side side) {
			return new Face(keep, side.ordinal());
		}

		@Override
		public void setWaxed(boolean waxed) {
			keep.waxed = waxed;
		}
	}

	/** One side of a sign: four lines as components. */
	static final class Face implements SignSide {
		private final Keep keep;
		private final int side;

		Face(Keep keep, int side) {
			this.keep = keep;
			this.side = side;
		}

		/** The line as a component (Paper's SignSide.line(int)). */
		public Component line(int index) {
			return keep.lines[side][index];
		}

		@Override
		public void line(int index, Component line) {
			keep.lines[side][index] = line == null ? Component.empty() : line;
		}

		@Override
		public String getLine(int index) {
			return LegacyComponentSerializer.legacySection().serialize(keep.lines[side][index]);
		}

		@Override
		public void setLine(int index, String line) {
			line(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
		}

		@Override
		public void setGlowingText(boolean glowing) {
			keep.glowing[side] = glowing;
		}
	}

	/** A container: the inventory is the block's own, kept in the world, live even on a snapshot. */
	static class Box extends Tile implements Container {
		private final InventoryType kind;

		Box(Spot block, boolean live, InventoryType kind) {
			super(block, live);
			this.kind = kind;
		}

		@Override
		public Inventory getInventory() {
			Keep own = block.realm.keep(block);
			synchronized (own) {
				if (own.bag == null) {
					own.bag = new Bag(data == null ? this : (InventoryHolder) of(block, true),
							kind.getDefaultSize(), kind, Component.text(title(getType())));
					if (own.saved != null) for (int i = 0; i < own.saved.length && i < own.bag.getSize(); i++)
						own.bag.setItem(i, own.saved[i]);
					own.saved = null;
				}
				return own.bag;
			}
		}

		private static String title(Material m) {
			StringBuilder b = new StringBuilder();
			for (String w : m.name().toLowerCase(Locale.ROOT).split("_"))
				b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
			return b.toString();
		}
	}

	/** A chest; joined to its partner (see join) its inventory covers both halves. */
	static final class Crate extends Box implements org.bukkit.block.Chest {
		Crate(Spot block, boolean live, InventoryType kind) {
			super(block, live, kind);
		}

		@Override
		public Inventory getInventory() {
			Spot other = partner(block);
			if (other == null) return super.getInventory();
			Inventory theirs = ((Crate) of(other, true)).getBlockInventory();
			return "left".equals(Shapes.property(block.realm.data(block.x, block.y, block.z), "type"))
					? new Pair(super.getInventory(), theirs) : new Pair(theirs, super.getInventory());
		}

		@Override
		public Inventory getBlockInventory() {
			return super.getInventory();
		}
	}

	/** The other half of a double chest: left looks clockwise of its facing, right counter-clockwise; or null. */
	static Spot partner(Spot b) {
		BlockData d = b.realm.data(b.x, b.y, b.z);
		String type = Shapes.property(d, "type");
		if (!chest(d.getMaterial().name()) || !(d instanceof Directional f) || "single".equals(type)) return null;
		Spot o = (Spot) b.getRelative(turn(f.getFacing(), "left".equals(type)));
		BlockData od = o.realm.data(o.x, o.y, o.z);
		return od.getMaterial() == d.getMaterial() && od instanceof Directional g && g.getFacing() == f.getFacing()
				&& ("left".equals(type) ? "right" : "left").equals(Shapes.property(od, "type")) ? o : null;
	}

	/** A chest placed beside a lone chest of its kind facing the same way joins it, as the server does. */
	static void join(Spot b) {
		BlockData d = b.realm.data(b.x, b.y, b.z);
		if (!chest(d.getMaterial().name()) || !(d instanceof Directional f) || partner(b) != null) return;
		for (boolean left : new boolean[] {true, false}) {
			Spot o = (Spot) b.getRelative(turn(f.getFacing(), left));
			BlockData od = o.realm.data(o.x, o.y, o.z);
			if (od.getMaterial() != d.getMaterial() || !(od instanceof Directional g) || g.getFacing() != f.getFacing()
					|| partner(o) != null) continue;
			b.setBlockData(Shapes.parse(d.getAsString().replaceFirst("type=\\w+", "type=" + (left ? "left" : "right"))));
			o.setBlockData(Shapes.parse(od.getAsString().replaceFirst("type=\\w+", "type=" + (left ? "right" : "left"))));
			return;
		}
	}

	private static BlockFace turn(BlockFace f, boolean clockwise) {
		BlockFace[] round = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
		for (int i = 0; i < 4; i++) if (round[i] == f) return round[(i + (clockwise ? 1 : 3)) % 4];
		return f;
	}

	/** A double chest's inventory: the left half's slots, then the right's. */
	static final class Pair implements DoubleChestInventory {
		private final Inventory left;
		private final Inventory right;

		Pair(Inventory left, Inventory right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public Inventory getLeftSide() {
			return left;
		}

		@Override
		public Inventory getRightSide() {
			return right;
		}

		private Inventory half(int i) {
			return i < left.getSize() ? left : right;
		}

		private int slot(int i) {
			return i < left.getSize() ? i : i - left.getSize();
		}

		@Override
		public int getSize() {
			return left.getSize() + right.getSize();
		}

		@Override
		public ItemStack getItem(int index) {
			return half(index).getItem(slot(index));
		}

		@Override
		public void setItem(int index, ItemStack item) {
			half(index).setItem(slot(index), item);
		}

		@Override
		public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
			HashMap<Integer, ItemStack> rest = left.addItem(items);
			rest.replaceAll((i, it) -> right.addItem(it).get(0));
			rest.values().removeIf(Objects::isNull);
			return rest;
		}

		@Override
		public ItemStack[] getContents() {
			return both(left.getContents(), right.getContents());
		}

		@Override
		public ItemStack[] getStorageContents() {
			return both(left.getStorageContents(), right.getStorageContents());
		}

		private static ItemStack[] both(ItemStack[] a, ItemStack[] b) {
			ItemStack[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, a.length, b.length);
			return c;
		}

		@Override
		public int firstEmpty() {
			int i = left.firstEmpty();
			if (i >= 0) return i;
			i = right.firstEmpty();
			return i < 0 ? -1 : left.getSize() + i;
		}

		@Override
		public void clear() {
			left.clear();
			right.clear();
		}

		@Override
		public List<HumanEntity> getViewers() {
			List<HumanEntity> all = new ArrayList<>(left.getViewers());
			for (HumanEntity h : right.getViewers()) if (!all.contains(h)) all.add(h);
			return all;
		}

		@Override
		public InventoryType getType() {
			return InventoryType.CHEST;
		}

		@Override
		public InventoryHolder getHolder(boolean useSnapshot) {
			return new DoubleChest(this);
		}

		/** The middle of the two halves, as Paper gives it. */
		@Override
		public Location getLocation() {
			Location a = left.getLocation(), b = right.getLocation();
			return new Location(a.getWorld(), (a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Pair p && p.left == left && p.right == right;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(left) * 31 + System.identityHashCode(right);
		}
	}
}
