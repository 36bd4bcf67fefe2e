// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

/** Something that can carry a custom name. */
public interface Nameable {
	Component customName();

	void customName(Component customName);
}
