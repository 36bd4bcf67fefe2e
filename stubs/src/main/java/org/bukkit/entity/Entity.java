// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Any entity in a world. */
public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
	Location getLocation();

	double getX();

	double getY();

	double getZ();

	void setVelocity(Vector velocity);

	BoundingBox getBoundingBox();

	boolean isOnGround();

	boolean isInWater();

	boolean isInLava();

	World getWorld();

	void setRotation(float yaw, float pitch);

	boolean teleport(Location location);

	boolean teleport(Location location, TeleportCause cause);

	/** Paper: teleports with cause PLUGIN; the future completes when the move is done. */
	default CompletableFuture<Boolean> teleportAsync(Location loc) {
		return teleportAsync(loc, TeleportCause.PLUGIN);
	}

	CompletableFuture<Boolean> teleportAsync(Location loc, TeleportCause cause);

	int getFireTicks();

	void setFireTicks(int ticks);

	void remove();

	boolean isDead();

	boolean isValid();

	void setPersistent(boolean persistent);

	List<Entity> getPassengers();

	boolean removePassenger(Entity passenger);

	void setFallDistance(float distance);

	EntityDamageEvent getLastDamageCause();

	UUID getUniqueId();

	EntityType getType();

	boolean isInsideVehicle();

	boolean leaveVehicle();

	Entity getVehicle();

	void setCustomNameVisible(boolean flag);

	void setGlowing(boolean flag);

	void setInvulnerable(boolean flag);
}
