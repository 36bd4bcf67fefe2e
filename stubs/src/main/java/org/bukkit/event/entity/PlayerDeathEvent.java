// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shares EntityDeathEvent's handler list, as in Bukkit. */
public class PlayerDeathEvent extends EntityDeathEvent {
	private boolean keepInventory;

	public PlayerDeathEvent(Player player, DamageSource damageSource, List<ItemStack> drops, int droppedExp, int newExp,
			int newTotalExp, int newLevel, Component deathMessage, boolean showDeathMessages) {
		super(player, damageSource, drops, droppedExp);
	}

	@Override
	public Player getEntity() {
		return (Player) entity;
	}

	public Player getPlayer() {
		return getEntity();
	}

	public void setKeepLevel(boolean keepLevel) {
	}

	public boolean getKeepInventory() {
		return keepInventory;
	}

	public void setKeepInventory(boolean keepInventory) {
		this.keepInventory = keepInventory;
	}
}
