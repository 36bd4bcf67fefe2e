// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Translatable;
import org.bukkit.inventory.ItemStack;

/** The vanilla enchantments (1.21.11), each with the items it supports. */
public class Enchantment implements Keyed, Translatable {
	private static final List<Enchantment> ALL = new ArrayList<>();
	/** Supported items per vanilla "enchantable" item tag. */
	private static final Map<String, String> ITEMS = new HashMap<>();

	static {
		ITEMS.put("armor", "TURTLE_HELMET LEATHER_HELMET LEATHER_CHESTPLATE LEATHER_LEGGINGS LEATHER_BOOTS COPPER_HELMET "
			+ "COPPER_CHESTPLATE COPPER_LEGGINGS COPPER_BOOTS CHAINMAIL_HELMET CHAINMAIL_CHESTPLATE "
			+ "CHAINMAIL_LEGGINGS CHAINMAIL_BOOTS IRON_HELMET IRON_CHESTPLATE IRON_LEGGINGS IRON_BOOTS "
			+ "DIAMOND_HELMET DIAMOND_CHESTPLATE DIAMOND_LEGGINGS DIAMOND_BOOTS GOLDEN_HELMET GOLDEN_CHESTPLATE "
			+ "GOLDEN_LEGGINGS GOLDEN_BOOTS NETHERITE_HELMET NETHERITE_CHESTPLATE NETHERITE_LEGGINGS "
			+ "NETHERITE_BOOTS");
		ITEMS.put("bow", "BOW");
		ITEMS.put("crossbow", "CROSSBOW");
		ITEMS.put("durability", "CARROT_ON_A_STICK WARPED_FUNGUS_ON_A_STICK ELYTRA TURTLE_HELMET FLINT_AND_STEEL BOW WOODEN_SWORD "
			+ "WOODEN_SHOVEL WOODEN_PICKAXE WOODEN_AXE WOODEN_HOE COPPER_SWORD COPPER_SHOVEL COPPER_PICKAXE "
			+ "COPPER_AXE COPPER_HOE STONE_SWORD STONE_SHOVEL STONE_PICKAXE STONE_AXE STONE_HOE GOLDEN_SWORD "
			+ "GOLDEN_SHOVEL GOLDEN_PICKAXE GOLDEN_AXE GOLDEN_HOE IRON_SWORD IRON_SHOVEL IRON_PICKAXE IRON_AXE "
			+ "IRON_HOE DIAMOND_SWORD DIAMOND_SHOVEL DIAMOND_PICKAXE DIAMOND_AXE DIAMOND_HOE NETHERITE_SWORD "
			+ "NETHERITE_SHOVEL NETHERITE_PICKAXE NETHERITE_AXE NETHERITE_HOE LEATHER_HELMET LEATHER_CHESTPLATE "
			+ "LEATHER_LEGGINGS LEATHER_BOOTS COPPER_HELMET COPPER_CHESTPLATE COPPER_LEGGINGS COPPER_BOOTS "
			+ "CHAINMAIL_HELMET CHAINMAIL_CHESTPLATE CHAINMAIL_LEGGINGS CHAINMAIL_BOOTS IRON_HELMET "
			+ "IRON_CHESTPLATE IRON_LEGGINGS IRON_BOOTS DIAMOND_HELMET DIAMOND_CHESTPLATE DIAMOND_LEGGINGS "
			+ "DIAMOND_BOOTS GOLDEN_HELMET GOLDEN_CHESTPLATE GOLDEN_LEGGINGS GOLDEN_BOOTS NETHERITE_HELMET "
			+ "NETHERITE_CHESTPLATE NETHERITE_LEGGINGS NETHERITE_BOOTS FISHING_ROD SHEARS MACE SHIELD WOODEN_SPEAR "
			+ "STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR TRIDENT CROSSBOW "
			+ "BRUSH");
		ITEMS.put("equippable", "CARVED_PUMPKIN ELYTRA TURTLE_HELMET LEATHER_HELMET LEATHER_CHESTPLATE LEATHER_LEGGINGS "
			+ "LEATHER_BOOTS COPPER_HELMET COPPER_CHESTPLATE COPPER_LEGGINGS COPPER_BOOTS CHAINMAIL_HELMET "
			+ "CHAINMAIL_CHESTPLATE CHAINMAIL_LEGGINGS CHAINMAIL_BOOTS IRON_HELMET IRON_CHESTPLATE IRON_LEGGINGS "
			+ "IRON_BOOTS DIAMOND_HELMET DIAMOND_CHESTPLATE DIAMOND_LEGGINGS DIAMOND_BOOTS GOLDEN_HELMET "
			+ "GOLDEN_CHESTPLATE GOLDEN_LEGGINGS GOLDEN_BOOTS NETHERITE_HELMET NETHERITE_CHESTPLATE "
			+ "NETHERITE_LEGGINGS NETHERITE_BOOTS SKELETON_SKULL WITHER_SKELETON_SKULL PLAYER_HEAD ZOMBIE_HEAD "
			+ "CREEPER_HEAD DRAGON_HEAD PIGLIN_HEAD");
		ITEMS.put("fire_aspect", "WOODEN_SWORD COPPER_SWORD STONE_SWORD GOLDEN_SWORD IRON_SWORD DIAMOND_SWORD NETHERITE_SWORD MACE "
			+ "WOODEN_SPEAR STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR");
		ITEMS.put("fishing", "FISHING_ROD");
		ITEMS.put("foot_armor", "LEATHER_BOOTS COPPER_BOOTS CHAINMAIL_BOOTS IRON_BOOTS DIAMOND_BOOTS GOLDEN_BOOTS NETHERITE_BOOTS");
		ITEMS.put("head_armor", "TURTLE_HELMET LEATHER_HELMET COPPER_HELMET CHAINMAIL_HELMET IRON_HELMET DIAMOND_HELMET "
			+ "GOLDEN_HELMET NETHERITE_HELMET");
		ITEMS.put("leg_armor", "LEATHER_LEGGINGS COPPER_LEGGINGS CHAINMAIL_LEGGINGS IRON_LEGGINGS DIAMOND_LEGGINGS GOLDEN_LEGGINGS "
			+ "NETHERITE_LEGGINGS");
		ITEMS.put("lunge", "WOODEN_SPEAR STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR");
		ITEMS.put("mace", "MACE");
		ITEMS.put("melee_weapon", "WOODEN_SWORD COPPER_SWORD STONE_SWORD GOLDEN_SWORD IRON_SWORD DIAMOND_SWORD NETHERITE_SWORD "
			+ "WOODEN_SPEAR STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR");
		ITEMS.put("mining", "WOODEN_SHOVEL WOODEN_PICKAXE WOODEN_AXE WOODEN_HOE COPPER_SHOVEL COPPER_PICKAXE COPPER_AXE "
			+ "COPPER_HOE STONE_SHOVEL STONE_PICKAXE STONE_AXE STONE_HOE GOLDEN_SHOVEL GOLDEN_PICKAXE GOLDEN_AXE "
			+ "GOLDEN_HOE IRON_SHOVEL IRON_PICKAXE IRON_AXE IRON_HOE DIAMOND_SHOVEL DIAMOND_PICKAXE DIAMOND_AXE "
			+ "DIAMOND_HOE NETHERITE_SHOVEL NETHERITE_PICKAXE NETHERITE_AXE NETHERITE_HOE SHEARS");
		ITEMS.put("mining_loot", "WOODEN_SHOVEL WOODEN_PICKAXE WOODEN_AXE WOODEN_HOE COPPER_SHOVEL COPPER_PICKAXE COPPER_AXE "
			+ "COPPER_HOE STONE_SHOVEL STONE_PICKAXE STONE_AXE STONE_HOE GOLDEN_SHOVEL GOLDEN_PICKAXE GOLDEN_AXE "
			+ "GOLDEN_HOE IRON_SHOVEL IRON_PICKAXE IRON_AXE IRON_HOE DIAMOND_SHOVEL DIAMOND_PICKAXE DIAMOND_AXE "
			+ "DIAMOND_HOE NETHERITE_SHOVEL NETHERITE_PICKAXE NETHERITE_AXE NETHERITE_HOE");
		ITEMS.put("sharp_weapon", "WOODEN_SWORD WOODEN_AXE COPPER_SWORD COPPER_AXE STONE_SWORD STONE_AXE GOLDEN_SWORD GOLDEN_AXE "
			+ "IRON_SWORD IRON_AXE DIAMOND_SWORD DIAMOND_AXE NETHERITE_SWORD NETHERITE_AXE WOODEN_SPEAR "
			+ "STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR");
		ITEMS.put("sweeping", "WOODEN_SWORD COPPER_SWORD STONE_SWORD GOLDEN_SWORD IRON_SWORD DIAMOND_SWORD NETHERITE_SWORD");
		ITEMS.put("trident", "TRIDENT");
		ITEMS.put("vanishing", "CARVED_PUMPKIN CARROT_ON_A_STICK WARPED_FUNGUS_ON_A_STICK ELYTRA TURTLE_HELMET FLINT_AND_STEEL BOW "
			+ "WOODEN_SWORD WOODEN_SHOVEL WOODEN_PICKAXE WOODEN_AXE WOODEN_HOE COPPER_SWORD COPPER_SHOVEL "
			+ "COPPER_PICKAXE COPPER_AXE COPPER_HOE STONE_SWORD STONE_SHOVEL STONE_PICKAXE STONE_AXE STONE_HOE "
			+ "GOLDEN_SWORD GOLDEN_SHOVEL GOLDEN_PICKAXE GOLDEN_AXE GOLDEN_HOE IRON_SWORD IRON_SHOVEL IRON_PICKAXE "
			+ "IRON_AXE IRON_HOE DIAMOND_SWORD DIAMOND_SHOVEL DIAMOND_PICKAXE DIAMOND_AXE DIAMOND_HOE "
			+ "NETHERITE_SWORD NETHERITE_SHOVEL NETHERITE_PICKAXE NETHERITE_AXE NETHERITE_HOE LEATHER_HELMET "
			+ "LEATHER_CHESTPLATE LEATHER_LEGGINGS LEATHER_BOOTS COPPER_HELMET COPPER_CHESTPLATE COPPER_LEGGINGS "
			+ "COPPER_BOOTS CHAINMAIL_HELMET CHAINMAIL_CHESTPLATE CHAINMAIL_LEGGINGS CHAINMAIL_BOOTS IRON_HELMET "
			+ "IRON_CHESTPLATE IRON_LEGGINGS IRON_BOOTS DIAMOND_HELMET DIAMOND_CHESTPLATE DIAMOND_LEGGINGS "
			+ "DIAMOND_BOOTS GOLDEN_HELMET GOLDEN_CHESTPLATE GOLDEN_LEGGINGS GOLDEN_BOOTS NETHERITE_HELMET "
			+ "NETHERITE_CHESTPLATE NETHERITE_LEGGINGS NETHERITE_BOOTS COMPASS FISHING_ROD SHEARS MACE "
			+ "SKELETON_SKULL WITHER_SKELETON_SKULL PLAYER_HEAD ZOMBIE_HEAD CREEPER_HEAD DRAGON_HEAD PIGLIN_HEAD "
			+ "SHIELD WOODEN_SPEAR STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR "
			+ "TRIDENT CROSSBOW BRUSH");
		ITEMS.put("weapon", "WOODEN_SWORD WOODEN_AXE COPPER_SWORD COPPER_AXE STONE_SWORD STONE_AXE GOLDEN_SWORD GOLDEN_AXE "
			+ "IRON_SWORD IRON_AXE DIAMOND_SWORD DIAMOND_AXE NETHERITE_SWORD NETHERITE_AXE MACE WOODEN_SPEAR "
			+ "STONE_SPEAR COPPER_SPEAR IRON_SPEAR GOLDEN_SPEAR DIAMOND_SPEAR NETHERITE_SPEAR");
	}

	public static final Enchantment AQUA_AFFINITY = new Enchantment("aqua_affinity", 1, false, "head_armor");
	public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment("bane_of_arthropods", 5, false, "weapon");
	public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", 1, true, "equippable");
	public static final Enchantment BLAST_PROTECTION = new Enchantment("blast_protection", 4, false, "armor");
	public static final Enchantment BREACH = new Enchantment("breach", 4, false, "mace");
	public static final Enchantment CHANNELING = new Enchantment("channeling", 1, false, "trident");
	public static final Enchantment DENSITY = new Enchantment("density", 5, false, "mace");
	public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider", 3, false, "foot_armor");
	public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5, false, "mining");
	public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4, false, "foot_armor");
	public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect", 2, false, "fire_aspect");
	public static final Enchantment FIRE_PROTECTION = new Enchantment("fire_protection", 4, false, "armor");
	public static final Enchantment FLAME = new Enchantment("flame", 1, false, "bow");
	public static final Enchantment FORTUNE = new Enchantment("fortune", 3, false, "mining_loot");
	public static final Enchantment FROST_WALKER = new Enchantment("frost_walker", 2, false, "foot_armor");
	public static final Enchantment IMPALING = new Enchantment("impaling", 5, false, "trident");
	public static final Enchantment INFINITY = new Enchantment("infinity", 1, false, "bow");
	public static final Enchantment KNOCKBACK = new Enchantment("knockback", 2, false, "melee_weapon");
	public static final Enchantment LOOTING = new Enchantment("looting", 3, false, "melee_weapon");
	public static final Enchantment LOYALTY = new Enchantment("loyalty", 3, false, "trident");
	public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea", 3, false, "fishing");
	public static final Enchantment LUNGE = new Enchantment("lunge", 3, false, "lunge");
	public static final Enchantment LURE = new Enchantment("lure", 3, false, "fishing");
	public static final Enchantment MENDING = new Enchantment("mending", 1, false, "durability");
	public static final Enchantment MULTISHOT = new Enchantment("multishot", 1, false, "crossbow");
	public static final Enchantment PIERCING = new Enchantment("piercing", 4, false, "crossbow");
	public static final Enchantment POWER = new Enchantment("power", 5, false, "bow");
	public static final Enchantment PROJECTILE_PROTECTION = new Enchantment("projectile_protection", 4, false, "armor");
	public static final Enchantment PROTECTION = new Enchantment("protection", 4, false, "armor");
	public static final Enchantment PUNCH = new Enchantment("punch", 2, false, "bow");
	public static final Enchantment QUICK_CHARGE = new Enchantment("quick_charge", 3, false, "crossbow");
	public static final Enchantment RESPIRATION = new Enchantment("respiration", 3, false, "head_armor");
	public static final Enchantment RIPTIDE = new Enchantment("riptide", 3, false, "trident");
	public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, false, "sharp_weapon");
	public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1, false, "mining_loot");
	public static final Enchantment SMITE = new Enchantment("smite", 5, false, "weapon");
	public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed", 3, false, "foot_armor");
	public static final Enchantment SWEEPING_EDGE = new Enchantment("sweeping_edge", 3, false, "sweeping");
	public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak", 3, false, "leg_armor");
	public static final Enchantment THORNS = new Enchantment("thorns", 3, false, "armor");
	public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3, false, "durability");
	public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse", 1, true, "vanishing");
	public static final Enchantment WIND_BURST = new Enchantment("wind_burst", 3, false, "mace");

	private final NamespacedKey key;
	private final int maxLevel;
	private final boolean cursed;
	private final Set<String> supported;

	private Enchantment(String key, int maxLevel, boolean cursed, String items) {
		this.key = NamespacedKey.minecraft(key);
		this.maxLevel = maxLevel;
		this.cursed = cursed;
		// Supported items come from the fixed material-name lists in ITEMS, whereas the server
		// reads them from the enchantment's registry data, which data packs can change.
		this.supported = new HashSet<>(Arrays.asList(ITEMS.get(items).split(" ")));
		ALL.add(this);
	}

	/** All enchantments, in registry order. */
	public static Enchantment[] values() {
		// Holds only the 43 enchantments built in this class, in declaration order; the server's
		// registry also lists any enchantments that data packs add.
		return ALL.toArray(new Enchantment[0]);
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	@Override
	public String translationKey() {
		return "enchantment.minecraft." + key.getKey();
	}

	public int getStartLevel() {
		return 1;
	}

	public int getMaxLevel() {
		// Fixed when the constant is built; on a server the maximum level comes from the
		// enchantment's registry definition.
		return maxLevel;
	}

	public boolean isCursed() {
		// A fixed flag here, whereas Paper answers from the curse enchantment tag, so a data pack
		// that edits that tag changes the server's answer but not this one.
		return cursed;
	}

	public boolean canEnchantItem(ItemStack item) {
		// Checks only the material's name against the fixed list, so it does not see data-pack
		// changes to supported items that the server would honour.
		return item != null && supported.contains(item.getType().name());
	}

	@Override
	public String toString() {
		return "Enchantment[" + key + "]";
	}
}
