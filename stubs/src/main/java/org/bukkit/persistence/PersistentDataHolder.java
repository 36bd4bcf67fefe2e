// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.persistence;

/** Something with a persistent data container. */
public interface PersistentDataHolder {
	PersistentDataContainer getPersistentDataContainer();
}
