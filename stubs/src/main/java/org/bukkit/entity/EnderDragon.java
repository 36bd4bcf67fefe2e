// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** The ender dragon. */
public interface EnderDragon extends Mob, Boss, Enemy {
}
