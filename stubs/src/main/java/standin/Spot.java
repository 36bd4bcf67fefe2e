// Stand-in runtime for the Paper server (the host is not served here): a block, a place in a Realm.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A value object (world and position); type, data and state live in the Realm. */
public final class Spot implements Block {
	/** What placing a block replaces, besides air and liquids. */
	private static final Set<String> REPLACEABLE = Set.of("SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN", "SNOW",
			"DEAD_BUSH", "VINE", "GLOW_LICHEN", "FIRE", "SOUL_FIRE", "SEAGRASS", "TALL_SEAGRASS", "STRUCTURE_VOID", "LIGHT");

	final Realm realm;
	final int x;
	final int y;
	final int z;

	Spot(Realm realm, int x, int y, int z) {
		this.realm = realm;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	long key() {
		return Realm.key(x, y, z);
	}

	@Override
	public BlockData getBlockData() {
		return realm.data(x, y, z).clone();
	}

	@Override
	public Block getRelative(int modX, int modY, int modZ) {
		return new Spot(realm, x + modX, y + modY, z + modZ);
	}

	@Override
	public Block getRelative(BlockFace face) {
		return getRelative(face.getModX(), face.getModY(), face.getModZ());
	}

	@Override
	public Material getType() {
		return realm.data(x, y, z).getMaterial();
	}

	@Override
	public World getWorld() {
		return realm;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getZ() {
		return z;
	}

	@Override
	public Location getLocation() {
		return new Location(realm, x, y, z);
	}

	@Override
	public void setBlockData(BlockData data) {
		setBlockData(data, true);
	}

	@Override
	public void setBlockData(BlockData data, boolean applyPhysics) {
		if (data == null) throw new IllegalArgumentException("BlockData cannot be null");
		realm.set(x, y, z, data.clone());
		// the one physics rule the code relies on: a door's other half follows it
		if (applyPhysics && data instanceof Door d) {
			Block other = getRelative(0, d.getHalf() == Bisected.Half.BOTTOM ? 1 : -1, 0);
			if (other.getType() == d.getMaterial() && other.getBlockData() instanceof Door o && o.getHalf() != d.getHalf()
					&& o.isOpen() != d.isOpen()) {
				o.setOpen(d.isOpen());
				other.setBlockData(o, false);
			}
		}
	}

	@Override
	public void setType(Material type) {
		setType(type, true);
	}

	@Override
	public void setType(Material type, boolean applyPhysics) {
		setBlockData(Shapes.of(type), applyPhysics);
	}

	@Override
	public BlockState getState() {
		return getState(true);
	}

	@Override
	public BlockState getState(boolean useSnapshot) {
		return States.of(this, !useSnapshot);
	}

	@Override
	public Biome getBiome() {
		return realm.getComputedBiome(x, y, z);
	}

	@Override
	public boolean isEmpty() {
		return getType().isAir();
	}

	@Override
	public boolean isLiquid() {
		Material m = getType();
		return m == Material.WATER || m == Material.LAVA;
	}

	@Override
	public boolean isPassable() {
		return boxes().isEmpty();
	}

	@Override
	public boolean isReplaceable() {
		Material m = getType();
		// A fixed list of names stands in for the server's own replaceable property of each block
		// type, so a type missing from it, such as a flower, is never replaceable here.
		return m.isAir() || isLiquid() || REPLACEABLE.contains(m.name());
	}

	/** Drops the block as its item (and a container's contents) and leaves air. */
	@Override
	public boolean breakNaturally() {
		Material m = getType();
		if (m.isAir() || isLiquid()) return false;
		Location at = getLocation().add(0.5, 0.5, 0.5);
		List<ItemStack> drops = new ArrayList<>();
		// Every block drops its own item here, unlike the server, which drops what the block's
		// loot table gives: glass broken this way drops nothing there but glass here.
		if (m.isItem()) drops.add(new ItemStack(m));
		if (States.inventory(m.name()) != null && getState(false) instanceof InventoryHolder h)
			for (ItemStack it : h.getInventory().getContents()) if (it != null && !it.getType().isAir()) drops.add(it);
		setType(Material.AIR);
		for (ItemStack it : drops) realm.dropItemNaturally(at, it);
		return true;
	}

	@Override
	public VoxelShape getCollisionShape() {
		List<BoundingBox> boxes = boxes();
		return new VoxelShape() {
			@Override
			public Collection<BoundingBox> getBoundingBoxes() {
				List<BoundingBox> copy = new ArrayList<>();
				for (BoundingBox b : boxes) copy.add(b.clone());
				return copy;
			}

			@Override
			public boolean overlaps(BoundingBox other) {
				for (BoundingBox b : boxes) if (b.overlaps(other)) return true;
				return false;
			}
		};
	}

	/** The collision boxes, relative to the block: a full cube for solid blocks, half of one for slabs. */
	private List<BoundingBox> boxes() {
		BlockData d = realm.data(x, y, z);
		if (!d.getMaterial().isSolid()) return List.of();
		String slab = Shapes.property(d, "type");
		if (d.getMaterial().name().endsWith("_SLAB") && "bottom".equals(slab)) return List.of(new BoundingBox(0, 0, 0, 1, 0.5, 1));
		if (d.getMaterial().name().endsWith("_SLAB") && "top".equals(slab)) return List.of(new BoundingBox(0, 0.5, 0, 1, 1, 1));
		return List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
	}

	@Override
	public void setMetadata(String key, MetadataValue value) {
		realm.setMeta(key(), key, value);
	}

	@Override
	public List<MetadataValue> getMetadata(String key) {
		return realm.getMeta(key(), key);
	}

	@Override
	public boolean hasMetadata(String key) {
		return !realm.getMeta(key(), key).isEmpty();
	}

	@Override
	public void removeMetadata(String key, Plugin owner) {
		realm.removeMeta(key(), key, owner);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Spot s && s.realm == realm && s.x == x && s.y == y && s.z == z;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(key()) * 31 + realm.hashCode();
	}

	@Override
	public String toString() {
		return "Spot{" + realm.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
	}
}
