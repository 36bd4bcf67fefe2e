// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/** A boss bar shown to some players. */
public interface BossBar {
	String getTitle();

	void setTitle(String title);

	BarColor getColor();

	void setColor(BarColor color);

	/** Progress from 0.0 to 1.0. */
	void setProgress(double progress);

	double getProgress();

	void addPlayer(Player player);

	void removePlayer(Player player);

	void removeAll();

	List<Player> getPlayers();
}
