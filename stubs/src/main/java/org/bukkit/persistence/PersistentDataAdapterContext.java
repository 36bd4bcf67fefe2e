// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.persistence;

/** Context handed to PersistentDataType conversions. */
public interface PersistentDataAdapterContext {
}
