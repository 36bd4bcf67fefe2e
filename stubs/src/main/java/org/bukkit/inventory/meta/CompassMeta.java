// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

/** A compass's meta. */
public interface CompassMeta extends ItemMeta {
	void setLodestone(Location lodestone);

	void setLodestoneTracked(boolean tracked);
}
