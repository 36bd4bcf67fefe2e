// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.scoreboard.Scoreboard;

/** A player online. Messages, titles and books come from Audience through CommandSender. */
public interface Player extends HumanEntity, OfflinePlayer {
	/** Paper: the name shown in the tab list; null resets it. */
	void playerListName(Component name);

	boolean isSneaking();

	void saveData();

	void playSound(Location location, Sound sound, float volume, float pitch);

	void sendBlockDamage(Location loc, float progress, int sourceId);

	Location getRespawnLocation();

	/** Paper: where the player would respawn, not checked against the world. */
	Location getPotentialRespawnLocation();

	void giveExp(int amount);

	boolean getAllowFlight();

	boolean isFlying();

	Scoreboard getScoreboard();

	void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

	WeatherType getPlayerWeather();

	void setPlayerWeather(WeatherType type);

	void resetPlayerWeather();

	int getPing();

	void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra);

	<T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
			double offsetY, double offsetZ, double extra, T data);
}
