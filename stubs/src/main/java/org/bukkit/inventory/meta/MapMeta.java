// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** A filled map's meta. */
public interface MapMeta extends ItemMeta {
	void setMapView(MapView map);
}
