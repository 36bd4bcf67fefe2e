// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

/** A shield's meta: base colour and patterns. */
public interface ShieldMeta extends ItemMeta {
	void setBaseColor(DyeColor color);

	void addPattern(Pattern pattern);
}
