// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's type with its properties, e.g. minecraft:oak_log[axis=x]. */
public interface BlockData extends Cloneable {
	Material getMaterial();

	String getAsString();

	BlockData clone();
}
