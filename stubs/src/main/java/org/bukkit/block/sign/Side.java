// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.sign;

/** The side of a sign. */
public enum Side {
	FRONT, BACK
}
