// Stand-in runtime for the Paper server (the host is not served here): an entity.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * An entity of a Realm: place, state, metadata and persistent data. The world knows it by its face:
 * the entity itself, or the proxy Beings makes for a kind (Zombie, Item, ...) over it.
 */
public class Being implements Entity {
	private final UUID id;
	private final EntityType type;
	protected Location at;
	/** What the world and the events see. */
	Entity self = this;
	private Vector velocity = new Vector();
	private int fireTicks;
	protected boolean dead;
	private boolean removed;
	private boolean persistent = true;
	private final List<Entity> passengers = new ArrayList<>();
	Being vehicle;
	EntityDamageEvent lastDamage;
	private Component name;
	protected boolean invulnerable;
	private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
	private final Data data = new Data();

	public Being(UUID id, EntityType type, Location at) {
		this.id = id;
		this.type = type;
		this.at = at.clone();
	}

	Realm realm() {
		return (Realm) at.getWorld();
	}

	/** Width and height of the box. */
	double width() {
		// Fixed at half a block for every kind, so getBoundingBox gives every entity the same
		// size, unlike the server, which sizes the box by kind.
		return 0.5;
	}

	double height() {
		return 0.5;
	}

	@Override
	public Location getLocation() {
		return at.clone();
	}

	@Override
	public double getX() {
		return at.getX();
	}

	@Override
	public double getY() {
		return at.getY();
	}

	@Override
	public double getZ() {
		return at.getZ();
	}

	@Override
	public World getWorld() {
		return at.getWorld();
	}

	@Override
	public void setVelocity(Vector velocity) {
		this.velocity = velocity.clone();
	}

	@Override
	public BoundingBox getBoundingBox() {
		double w = width() / 2;
		return new BoundingBox(at.getX() - w, at.getY(), at.getZ() - w, at.getX() + w, at.getY() + height(), at.getZ() + w);
	}

	/** The block at the feet, offset by dy. */
	Block feet(double dy) {
		return getWorld().getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() + dy), at.getBlockZ());
	}

	@Override
	public boolean isOnGround() {
		// Read from the position: true only when y is less than 0.01 above a whole number and the
		// block just below is solid, where Paper reports the server's own on-ground flag.
		return at.getY() - Math.floor(at.getY()) < 0.01 && feet(-0.01).getType().isSolid();
	}

	@Override
	public boolean isInWater() {
		// Only a block of type WATER at the feet counts, so a waterlogged block does not, unlike
		// Paper, which checks the fluid there.
		return feet(0).getType().name().equals("WATER");
	}

	@Override
	public boolean isInLava() {
		return feet(0).getType().name().equals("LAVA");
	}

	@Override
	public void setRotation(float yaw, float pitch) {
		at.setYaw(yaw);
		at.setPitch(pitch);
	}

	@Override
	public boolean teleport(Location location) {
		return teleport(location, TeleportCause.PLUGIN);
	}

	/** Moves at once (the events are the caller's); false once removed. */
	@Override
	public boolean teleport(Location location, TeleportCause cause) {
		if (removed || location.getWorld() == null) return false;
		if (vehicle != null) leaveVehicle();
		Realm from = realm();
		at = location.clone();
		if (from != realm()) {
			from.remove(self);
			realm().add(self);
		}
		return true;
	}

	@Override
	public CompletableFuture<Boolean> teleportAsync(Location loc, TeleportCause cause) {
		return CompletableFuture.completedFuture(teleport(loc, cause));
	}

	@Override
	public int getFireTicks() {
		return fireTicks;
	}

	@Override
	public void setFireTicks(int ticks) {
		fireTicks = ticks;
	}

	@Override
	public void remove() {
		if (removed) return;
		removed = true;
		leaveVehicle();
		for (Entity p : new ArrayList<>(passengers)) removePassenger(p);
		realm().remove(self);
	}

	@Override
	public boolean isDead() {
		return dead || removed;
	}

	@Override
	public boolean isValid() {
		return !dead && !removed;
	}

	@Override
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/** The real API's addPassenger. */
	public boolean addPassenger(Entity passenger) {
		Being b = Beings.of(passenger);
		if (b == null || b == this || passengers.contains(passenger)) return false;
		b.leaveVehicle();
		b.vehicle = this;
		passengers.add(passenger);
		return true;
	}

	@Override
	public List<Entity> getPassengers() {
		return new ArrayList<>(passengers);
	}

	@Override
	public boolean removePassenger(Entity passenger) {
		if (!passengers.remove(passenger)) return false;
		Being b = Beings.of(passenger);
		if (b != null) b.vehicle = null;
		return true;
	}

	/**
	 * Ignores the distance, where Paper stores it and uses it for fall damage.
	 */
	@Override
	public void setFallDistance(float distance) {
	}

	@Override
	public EntityDamageEvent getLastDamageCause() {
		return lastDamage;
	}

	@Override
	public UUID getUniqueId() {
		return id;
	}

	@Override
	public EntityType getType() {
		return type;
	}

	@Override
	public boolean isInsideVehicle() {
		return vehicle != null;
	}

	@Override
	public boolean leaveVehicle() {
		return vehicle != null && vehicle.removePassenger(self);
	}

	@Override
	public Entity getVehicle() {
		return vehicle == null ? null : vehicle.self;
	}

	@Override
	public void setCustomNameVisible(boolean flag) {
	}

	@Override
	public void setGlowing(boolean flag) {
	}

	@Override
	public void setInvulnerable(boolean flag) {
		invulnerable = flag;
	}

	@Override
	public Component customName() {
		return name;
	}

	@Override
	public void customName(Component customName) {
		name = customName;
	}

	/** The custom name, or the kind's ("Iron Golem"). */
	@Override
	public String getName() {
		if (name != null) return Metas.plain(name);
		StringBuilder sb = new StringBuilder();
		for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
		}
		return sb.toString();
	}

	/** Entities do not read chat. */
	@Override
	public void sendMessage(String message) {
	}

	@Override
	public boolean hasPermission(String name) {
		// Always false here, since isOp always is, where Paper grants a non-operator the
		// permissions whose default is true.
		return isOp();
	}

	@Override
	public boolean isOp() {
		return false;
	}

	@Override
	public void setMetadata(String key, MetadataValue value) {
		List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
		list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
		list.add(value);
	}

	@Override
	public List<MetadataValue> getMetadata(String key) {
		return new ArrayList<>(metadata.getOrDefault(key, List.of()));
	}

	@Override
	public boolean hasMetadata(String key) {
		return !metadata.getOrDefault(key, List.of()).isEmpty();
	}

	@Override
	public void removeMetadata(String key, Plugin owningPlugin) {
		List<MetadataValue> list = metadata.get(key);
		if (list == null) return;
		list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
		if (list.isEmpty()) metadata.remove(key);
	}

	@Override
	public Data getPersistentDataContainer() {
		return data;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + type + " " + getName() + " at " + at.getBlockX() + "," + at.getBlockY()
				+ "," + at.getBlockZ() + "}";
	}
}
