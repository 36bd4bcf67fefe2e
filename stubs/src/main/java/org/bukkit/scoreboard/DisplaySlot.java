// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot {
	BELOW_NAME, PLAYER_LIST, SIDEBAR
}
