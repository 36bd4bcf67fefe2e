// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** A chest's block data. */
public interface Chest extends Directional {
	Type getType();

	/** Single, or which half of a double chest. */
	enum Type {
		SINGLE, LEFT, RIGHT
	}
}
