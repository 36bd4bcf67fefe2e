// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
	CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
