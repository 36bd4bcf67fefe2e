// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.boss;

/** A boss bar's style: solid or in segments. */
public enum BarStyle {
	SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
