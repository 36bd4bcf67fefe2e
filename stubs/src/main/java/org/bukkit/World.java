// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world: blocks, entities, weather and rules. */
public interface World {
	String getName();

	UUID getUID();

	Environment getEnvironment();

	int getMinHeight();

	int getMaxHeight();

	int getLogicalHeight();

	boolean hasCeiling();

	boolean isUltraWarm();

	Location getSpawnLocation();

	long getFullTime();

	long getGameTime();

	List<Player> getPlayers();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	Block getHighestBlockAt(int x, int z);

	Block getHighestBlockAt(int x, int z, HeightMap heightMap);

	int getHighestBlockYAt(int x, int z);

	int getHighestBlockYAt(int x, int z, HeightMap heightMap);

	int getHighestBlockYAt(Location location);

	Biome getComputedBiome(int x, int y, int z);

	boolean isChunkLoaded(int x, int z);

	CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

	boolean addPluginChunkTicket(int x, int z, Plugin plugin);

	boolean removePluginChunkTicket(int x, int z, Plugin plugin);

	Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);

	Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

	default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location loc, double radius) {
		return getNearbyEntitiesByType(clazz, loc, radius, radius, radius);
	}

	<T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> clazz, Location loc, double xRadius,
			double yRadius, double zRadius);

	Entity spawnEntity(Location location, EntityType type);

	<T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;

	/** Creates the entity without adding it to the world. */
	<T extends Entity> T createEntity(Location location, Class<T> clazz);

	Item dropItem(Location location, ItemStack item);

	Item dropItemNaturally(Location location, ItemStack item);

	LightningStrike strikeLightningEffect(Location loc);

	boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);

	RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
			FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

	void playSound(Location location, Sound sound, float volume, float pitch);

	default void spawnParticle(Particle particle, Location location, int count) {
		spawnParticle(particle, location, count, 0, 0, 0);
	}

	default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ) {
		spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 1);
	}

	default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra) {
		spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
	}

	default <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, T data) {
		spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 1, data);
	}

	default <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra, T data) {
		spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ,
				extra, data);
	}

	<T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
			double offsetZ, double extra, T data);

	<T> T getGameRuleValue(GameRule<T> rule);

	<T> boolean setGameRule(GameRule<T> rule, T newValue);

	boolean hasStorm();

	void setStorm(boolean hasStorm);

	int getWeatherDuration();

	void setWeatherDuration(int duration);

	boolean isThundering();

	void setThundering(boolean thundering);

	int getThunderDuration();

	void setThunderDuration(int duration);

	int getClearWeatherDuration();

	void setClearWeatherDuration(int duration);

	/** The dimension type of a world. */
	enum Environment {
		NORMAL, NETHER, THE_END, CUSTOM
	}
}
