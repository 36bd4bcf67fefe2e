// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** One entry's score in an objective. */
public interface Score {
	void setScore(int score) throws IllegalStateException;

	/** Paper: the text shown instead of the entry's name; null for the name. */
	void customName(Component customName);
}
