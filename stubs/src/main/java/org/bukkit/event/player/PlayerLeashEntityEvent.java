// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Not in Paper (only org.bukkit.event.entity has it); the project names both. This twin extends the real one and
 * shares its handler list, so one event fired as this class reaches the handlers of both names.
 */
public class PlayerLeashEntityEvent extends org.bukkit.event.entity.PlayerLeashEntityEvent {
	public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher, EquipmentSlot hand) {
		super(what, leashHolder, leasher, hand);
	}
}
