// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

/** The cursors shown on a map canvas. */
public final class MapCursorCollection {
	private final List<MapCursor> cursors = new ArrayList<>();

	public int size() {
		return cursors.size();
	}

	public MapCursor addCursor(MapCursor cursor) {
		cursors.add(cursor);
		return cursor;
	}
}
