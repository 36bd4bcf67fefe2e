// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** An objective on a scoreboard. */
public interface Objective {
	void displayName(Component displayName) throws IllegalStateException;

	void unregister() throws IllegalStateException;

	void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

	Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;

	/** Paper: how the numbers are shown; null for the default. */
	void numberFormat(NumberFormat format);
}
