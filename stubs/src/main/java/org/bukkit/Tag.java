// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Set;

/** A vanilla tag; the Material tags here hold the real sets, built from the material names. */
public interface Tag<T extends Keyed> extends Keyed {
	String REGISTRY_BLOCKS = "blocks";
	String REGISTRY_ITEMS = "items";

	/**
	 * Each tag here is a fixed set, built once from name suffixes over this stub's Material
	 * constants and needing no server; Bukkit's tag constants are looked up in the server's tag
	 * registry, so datapack changes show up there but never here.
	 */
	Tag<Material> LOGS = MaterialTag.blocks("logs", n -> n.endsWith("_LOG") || n.endsWith("_WOOD")
			|| n.endsWith("_HYPHAE") || n.endsWith("CRIMSON_STEM") || n.endsWith("WARPED_STEM"));
	Tag<Material> PLANKS = MaterialTag.blocks("planks", n -> n.endsWith("_PLANKS"));
	Tag<Material> LEAVES = MaterialTag.blocks("leaves", n -> n.endsWith("_LEAVES"));
	Tag<Material> DOORS = MaterialTag.blocks("doors", n -> n.endsWith("_DOOR"));
	Tag<Material> TRAPDOORS = MaterialTag.blocks("trapdoors", n -> n.endsWith("_TRAPDOOR"));
	Tag<Material> FENCE_GATES = MaterialTag.blocks("fence_gates", n -> n.endsWith("_FENCE_GATE"));
	Tag<Material> BUTTONS = MaterialTag.blocks("buttons", n -> n.endsWith("_BUTTON"));
	Tag<Material> BEDS = MaterialTag.blocks("beds", n -> n.endsWith("_BED"));
	Tag<Material> BANNERS = MaterialTag.blocks("banners", n -> n.endsWith("_BANNER"));
	Tag<Material> STANDING_SIGNS = MaterialTag.blocks("standing_signs",
			n -> n.endsWith("_SIGN") && !n.endsWith("_WALL_SIGN") && !n.endsWith("_HANGING_SIGN"));
	Tag<Material> WALL_SIGNS = MaterialTag.blocks("wall_signs",
			n -> n.endsWith("_WALL_SIGN") && !n.endsWith("_HANGING_SIGN"));
	Tag<Material> SIGNS = MaterialTag.blocks("signs", n -> n.endsWith("_SIGN") && !n.endsWith("_HANGING_SIGN"));
	Tag<Material> ALL_SIGNS = MaterialTag.blocks("all_signs", n -> n.endsWith("_SIGN"));
	Tag<Material> CAMPFIRES = MaterialTag.blocks("campfires", n -> n.equals("CAMPFIRE") || n.equals("SOUL_CAMPFIRE"));
	Tag<Material> FIRE = MaterialTag.blocks("fire", n -> n.equals("FIRE") || n.equals("SOUL_FIRE"));
	Tag<Material> PORTALS = MaterialTag.blocks("portals",
			n -> n.equals("NETHER_PORTAL") || n.equals("END_PORTAL") || n.equals("END_GATEWAY"));
	Tag<Material> SHULKER_BOXES = MaterialTag.blocks("shulker_boxes", n -> n.endsWith("SHULKER_BOX"));
	Tag<Material> ITEMS_SWORDS = MaterialTag.items("swords", n -> n.endsWith("_SWORD"));

	boolean isTagged(T item);

	Set<T> getValues();
}
