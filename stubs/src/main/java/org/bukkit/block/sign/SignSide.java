// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

/** One side of a sign: four lines of text. */
public interface SignSide {
	void line(int index, Component line) throws IndexOutOfBoundsException;

	String getLine(int index) throws IndexOutOfBoundsException;

	void setLine(int index, String line) throws IndexOutOfBoundsException;

	void setGlowingText(boolean glowing);
}
