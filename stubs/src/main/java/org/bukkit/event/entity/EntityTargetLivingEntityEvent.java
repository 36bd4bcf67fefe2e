// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** Shares EntityTargetEvent's handler list, as in Bukkit. */
public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
	public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target, TargetReason reason) {
		super(entity, target, reason);
	}

	@Override
	public LivingEntity getTarget() {
		return (LivingEntity) super.getTarget();
	}

	/** Only a living entity (or null) is accepted. */
	@Override
	public void setTarget(Entity target) {
		if (target == null || target instanceof LivingEntity) super.setTarget(target);
	}
}
