// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.permissions;

/** Something that can be a server operator. */
public interface ServerOperator {
	boolean isOp();
}
