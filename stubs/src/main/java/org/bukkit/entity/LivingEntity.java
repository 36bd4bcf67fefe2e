// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity: health, effects, equipment. */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
	Location getEyeLocation();

	Block getTargetBlockExact(int maxDistance);

	boolean addPotionEffect(PotionEffect effect);

	boolean hasPotionEffect(PotionEffectType type);

	PotionEffect getPotionEffect(PotionEffectType type);

	void removePotionEffect(PotionEffectType type);

	boolean hasLineOfSight(Entity other);

	void setRemoveWhenFarAway(boolean remove);

	EntityEquipment getEquipment();

	void setCanPickupItems(boolean pickup);

	boolean isGliding();

	boolean isRiptiding();

	boolean isClimbing();

	Player getKiller();

	/** Paper: sets who gets the credit for this entity's death. */
	void setKiller(Player killer);
}
