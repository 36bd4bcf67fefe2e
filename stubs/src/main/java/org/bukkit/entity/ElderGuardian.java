// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An elder guardian. */
public interface ElderGuardian extends Guardian {
}
