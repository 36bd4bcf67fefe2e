// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

/** Any horse-like animal. */
public interface AbstractHorse extends Vehicle, InventoryHolder, Tameable {
}
