// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

/** Meta of an item that wears out. */
public interface Damageable extends ItemMeta {
	int getDamage();
}
