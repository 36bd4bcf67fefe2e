// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display entity's translation, rotations and scale. */
public class Transformation {

	public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
		this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
	}

	public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
	}
}
