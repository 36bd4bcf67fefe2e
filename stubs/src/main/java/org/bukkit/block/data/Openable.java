// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data;

/** A block that opens (doors, trapdoors, gates). */
public interface Openable extends BlockData {
	boolean isOpen();

	void setOpen(boolean open);
}
