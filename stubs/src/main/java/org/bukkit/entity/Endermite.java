// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An endermite. */
public interface Endermite extends Monster {
}
