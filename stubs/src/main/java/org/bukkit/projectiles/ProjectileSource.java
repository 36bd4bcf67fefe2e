// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.projectiles;

/** Whatever can shoot a projectile: a living entity or a dispenser. */
public interface ProjectileSource {
}
