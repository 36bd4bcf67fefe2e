// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

/** A thrown potion. */
public interface ThrownPotion extends ThrowableProjectile {
	Collection<PotionEffect> getEffects();
}
