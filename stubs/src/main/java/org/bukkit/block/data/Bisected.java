// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data;

/** A block made of two halves (doors, tall plants). */
public interface Bisected extends BlockData {
	Half getHalf();

	/** Which half. */
	enum Half {
		TOP, BOTTOM
	}
}
