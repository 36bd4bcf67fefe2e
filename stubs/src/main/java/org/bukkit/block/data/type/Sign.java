// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Rotatable;

/** A standing sign's block data. */
public interface Sign extends Rotatable {
}
