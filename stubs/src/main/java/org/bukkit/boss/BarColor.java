// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.boss;

/** A boss bar's colour. */
public enum BarColor {
	PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
