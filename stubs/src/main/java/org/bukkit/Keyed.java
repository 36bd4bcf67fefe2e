// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
	NamespacedKey getKey();
}
