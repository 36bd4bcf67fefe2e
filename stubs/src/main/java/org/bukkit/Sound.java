// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** The sounds the plug-in plays (a subset of the vanilla list), with their vanilla keys. */
public enum Sound implements Keyed {
	/**
	 * Sound is an enum in this stub, whereas the Paper API declares it as an interface of
	 * registry-backed constants, so enum-only code such as switch cases on these constants
	 * compiles here but not against Paper.
	 */
	BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
	BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
	BLOCK_BEACON_DEACTIVATE("block.beacon.deactivate"),
	BLOCK_BEACON_POWER_SELECT("block.beacon.power_select"),
	BLOCK_BELL_RESONATE("block.bell.resonate"),
	BLOCK_BELL_USE("block.bell.use"),
	BLOCK_FIRE_EXTINGUISH("block.fire.extinguish"),
	BLOCK_GLASS_BREAK("block.glass.break"),
	BLOCK_GRAVEL_HIT("block.gravel.hit"),
	BLOCK_IRON_DOOR_CLOSE("block.iron_door.close"),
	BLOCK_IRON_DOOR_OPEN("block.iron_door.open"),
	BLOCK_IRON_TRAPDOOR_CLOSE("block.iron_trapdoor.close"),
	BLOCK_IRON_TRAPDOOR_OPEN("block.iron_trapdoor.open"),
	BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
	BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
	BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
	BLOCK_STONE_BREAK("block.stone.break"),
	ENTITY_ELDER_GUARDIAN_CURSE("entity.elder_guardian.curse"),
	ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
	ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
	ENTITY_FIREWORK_ROCKET_TWINKLE("entity.firework_rocket.twinkle"),
	ENTITY_IRON_GOLEM_ATTACK("entity.iron_golem.attack"),
	ENTITY_IRON_GOLEM_REPAIR("entity.iron_golem.repair"),
	ENTITY_ITEM_BREAK("entity.item.break"),
	ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
	ENTITY_LLAMA_SPIT("entity.llama.spit"),
	ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
	ENTITY_RAVAGER_ROAR("entity.ravager.roar"),
	ENTITY_VILLAGER_HURT("entity.villager.hurt"),
	ENTITY_WARDEN_HEARTBEAT("entity.warden.heartbeat"),
	ENTITY_WITHER_DEATH("entity.wither.death"),
	ENTITY_WITHER_HURT("entity.wither.hurt"),
	ENTITY_WITHER_SPAWN("entity.wither.spawn"),
	ENTITY_ZOMBIE_BREAK_WOODEN_DOOR("entity.zombie.break_wooden_door"),
	EVENT_RAID_HORN("event.raid.horn"),
	ITEM_FIRECHARGE_USE("item.firecharge.use"),
	UI_BUTTON_CLICK("ui.button.click"),
	UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

	private final String key;

	Sound(String key) {
		this.key = key;
	}

	@Override
	public NamespacedKey getKey() {
		return NamespacedKey.minecraft(key);
	}
}
