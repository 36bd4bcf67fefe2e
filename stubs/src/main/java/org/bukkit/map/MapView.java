// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.map;

import org.bukkit.World;

/** A map item's view: centre, scale and renderers. */
public interface MapView {
	World getWorld();

	void setCenterX(int x);

	void setCenterZ(int z);

	void setScale(Scale scale);

	void setTrackingPosition(boolean trackingPosition);

	void setUnlimitedTracking(boolean unlimited);

	void addRenderer(MapRenderer renderer);

	/** How many blocks one map pixel covers. */
	enum Scale {
		CLOSEST(0), CLOSE(1), NORMAL(2), FAR(3), FARTHEST(4);

		private final byte value;

		Scale(int value) {
			this.value = (byte) value;
		}

		/** The scale with that value, or null. */
		public static Scale valueOf(byte value) {
			for (Scale s : values()) if (s.value == value) return s;
			return null;
		}
	}
}
