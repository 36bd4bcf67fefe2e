// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

/** An equipment slot. */
public enum EquipmentSlot {
	HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
}
