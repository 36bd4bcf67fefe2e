// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

/** A lingering cloud of potion effects. */
public interface AreaEffectCloud extends Entity {
	PotionType getBasePotionType();

	List<PotionEffect> getCustomEffects();

	ProjectileSource getSource();
}
