// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

/** A minecart with TNT. */
public interface ExplosiveMinecart extends Minecart {
}
