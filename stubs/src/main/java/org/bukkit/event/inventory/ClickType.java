// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

public enum ClickType {
	LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, WINDOW_BORDER_LEFT, WINDOW_BORDER_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK,
	DROP, CONTROL_DROP, CREATIVE, SWAP_OFFHAND, UNKNOWN
}
