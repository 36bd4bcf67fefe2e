// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** A display entity. */
public interface Display extends Entity {
	void setTransformation(Transformation transformation);

	void setTeleportDuration(int duration);

	void setBillboard(Billboard billboard);

	void setBrightness(Brightness brightness);

	/** How the display turns towards the viewer. */
	enum Billboard {
		FIXED, VERTICAL, HORIZONTAL, CENTER
	}

	/** Block and sky light levels, 0 to 15. */
	final class Brightness {
		private final int blockLight;
		private final int skyLight;

		public Brightness(int blockLight, int skyLight) {
			if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
				throw new IllegalArgumentException("light levels go from 0 to 15");
			}
			this.blockLight = blockLight;
			this.skyLight = skyLight;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
		}

		@Override
		public int hashCode() {
			return blockLight * 31 + skyLight;
		}

		@Override
		public String toString() {
			return "Brightness{blockLight=" + blockLight + ", skyLight=" + skyLight + "}";
		}
	}
}
