// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

/** The state of a block entity (chest, sign...), with persistent data. */
public interface TileState extends BlockState, PersistentDataHolder {
}
