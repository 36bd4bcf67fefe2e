// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.util;

import java.util.Collection;

/** A block's shape as a set of boxes. */
public interface VoxelShape {
	Collection<BoundingBox> getBoundingBoxes();

	boolean overlaps(BoundingBox other);
}
