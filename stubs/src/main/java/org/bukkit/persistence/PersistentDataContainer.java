// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Values by key, each stored as its type's primitive form. */
public interface PersistentDataContainer {
	<P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

	/** True if the key holds a value whose primitive form is the type's. */
	<P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

	/** The value, or null; IllegalArgumentException if the stored value is of another type. */
	<P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

	void remove(NamespacedKey key);

	boolean isEmpty();
}
