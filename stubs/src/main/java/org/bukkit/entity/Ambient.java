// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An ambient mob. */
public interface Ambient extends Mob {
}
