// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign. */
public interface Sign extends TileState {
	SignSide getSide(Side side);

	void setWaxed(boolean waxed);
}
