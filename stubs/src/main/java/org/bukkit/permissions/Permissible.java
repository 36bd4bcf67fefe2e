// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.permissions;

/** Something whose permissions can be asked. */
public interface Permissible extends ServerOperator {
	boolean hasPermission(String name);
}
