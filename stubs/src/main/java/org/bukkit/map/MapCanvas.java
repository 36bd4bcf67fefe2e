// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.map;

/** What a renderer draws on. */
public interface MapCanvas {
	MapCursorCollection getCursors();
}
