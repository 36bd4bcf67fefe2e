// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.map;

import net.kyori.adventure.text.Component;

/** A marker on a map, at -128..127 map coordinates. */
public final class MapCursor {

	public MapCursor(byte x, byte y, byte direction, Type type, boolean visible, Component caption) {
		setDirection(direction);
	}

	public void setDirection(byte direction) {
		if (direction < 0 || direction > 15) throw new IllegalArgumentException("Direction must be in the range 0-15");
	}

	/** The map decoration types. */
	public enum Type {
		PLAYER, FRAME, RED_MARKER, BLUE_MARKER, TARGET_X, TARGET_POINT, PLAYER_OFF_MAP, PLAYER_OFF_LIMITS,
		MANSION, MONUMENT, BANNER_WHITE, BANNER_ORANGE, BANNER_MAGENTA, BANNER_LIGHT_BLUE, BANNER_YELLOW,
		BANNER_LIME, BANNER_PINK, BANNER_GRAY, BANNER_LIGHT_GRAY, BANNER_CYAN, BANNER_PURPLE, BANNER_BLUE,
		BANNER_BROWN, BANNER_GREEN, BANNER_RED, BANNER_BLACK, RED_X, VILLAGE_DESERT, VILLAGE_PLAINS,
		VILLAGE_SAVANNA, VILLAGE_SNOWY, VILLAGE_TAIGA, JUNGLE_TEMPLE, SWAMP_HUT, TRIAL_CHAMBERS
	}
}
