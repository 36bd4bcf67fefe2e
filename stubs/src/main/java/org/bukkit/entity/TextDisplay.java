// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

/** A display showing text. */
public interface TextDisplay extends Display {
	void text(Component text);
}
