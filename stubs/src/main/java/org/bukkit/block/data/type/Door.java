// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

/** A door's block data. */
public interface Door extends Bisected, Directional, Openable {
	Hinge getHinge();

	/** The side of the hinge. */
	enum Hinge {
		LEFT, RIGHT
	}
}
