// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.banner.Pattern;

/** A banner's meta. */
public interface BannerMeta extends ItemMeta {
	void addPattern(Pattern pattern);
}
