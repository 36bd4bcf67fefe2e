// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value set by a plug-in. */
public interface MetadataValue {
	Object value();

	Plugin getOwningPlugin();
}
