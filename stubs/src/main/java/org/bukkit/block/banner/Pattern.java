// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.banner;

import java.util.Objects;

import org.bukkit.DyeColor;

/** One layer of a banner or shield: a colour and a pattern. */
public class Pattern {
	private final DyeColor color;
	private final PatternType pattern;

	public Pattern(DyeColor color, PatternType pattern) {
		this.color = color;
		this.pattern = pattern;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pattern p && p.color == color && p.pattern == pattern;
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, pattern);
	}

	@Override
	public String toString() {
		return "Pattern{" + color + ", " + pattern + "}";
	}
}
