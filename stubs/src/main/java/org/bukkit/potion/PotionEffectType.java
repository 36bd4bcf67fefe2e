// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla status effects (1.21.11). */
public class PotionEffectType implements Keyed {
	/**
	 * Each constant's constructor puts the type into this map while the class initializes, so
	 * getByKey knows only the types listed below. On a server, the constants and getByKey come
	 * from the server's effect registry instead. Static fields initialize in source order, so this
	 * map must stay declared above the constants or their constructors would find it null.
	 */
	private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();

	public static final PotionEffectType SPEED = new PotionEffectType("speed", Category.BENEFICIAL);
	public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", Category.HARMFUL);
	public static final PotionEffectType HASTE = new PotionEffectType("haste", Category.BENEFICIAL);
	public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue", Category.HARMFUL);
	public static final PotionEffectType STRENGTH = new PotionEffectType("strength", Category.BENEFICIAL);
	public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("instant_health", Category.BENEFICIAL);
	public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("instant_damage", Category.HARMFUL);
	public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost", Category.BENEFICIAL);
	public static final PotionEffectType NAUSEA = new PotionEffectType("nausea", Category.HARMFUL);
	public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration", Category.BENEFICIAL);
	public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance", Category.BENEFICIAL);
	public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance", Category.BENEFICIAL);
	public static final PotionEffectType WATER_BREATHING = new PotionEffectType("water_breathing", Category.BENEFICIAL);
	public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility", Category.BENEFICIAL);
	public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness", Category.HARMFUL);
	public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision", Category.BENEFICIAL);
	public static final PotionEffectType HUNGER = new PotionEffectType("hunger", Category.HARMFUL);
	public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness", Category.HARMFUL);
	public static final PotionEffectType POISON = new PotionEffectType("poison", Category.HARMFUL);
	public static final PotionEffectType WITHER = new PotionEffectType("wither", Category.HARMFUL);
	public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("health_boost", Category.BENEFICIAL);
	public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption", Category.BENEFICIAL);
	public static final PotionEffectType SATURATION = new PotionEffectType("saturation", Category.BENEFICIAL);
	public static final PotionEffectType GLOWING = new PotionEffectType("glowing", Category.NEUTRAL);
	public static final PotionEffectType LEVITATION = new PotionEffectType("levitation", Category.HARMFUL);
	public static final PotionEffectType LUCK = new PotionEffectType("luck", Category.BENEFICIAL);
	public static final PotionEffectType UNLUCK = new PotionEffectType("unluck", Category.HARMFUL);
	public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling", Category.BENEFICIAL);
	public static final PotionEffectType CONDUIT_POWER = new PotionEffectType("conduit_power", Category.BENEFICIAL);
	public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("dolphins_grace", Category.BENEFICIAL);
	public static final PotionEffectType BAD_OMEN = new PotionEffectType("bad_omen", Category.NEUTRAL);
	public static final PotionEffectType HERO_OF_THE_VILLAGE = new PotionEffectType("hero_of_the_village", Category.BENEFICIAL);
	public static final PotionEffectType DARKNESS = new PotionEffectType("darkness", Category.HARMFUL);
	public static final PotionEffectType TRIAL_OMEN = new PotionEffectType("trial_omen", Category.NEUTRAL);
	public static final PotionEffectType RAID_OMEN = new PotionEffectType("raid_omen", Category.NEUTRAL);
	public static final PotionEffectType WIND_CHARGED = new PotionEffectType("wind_charged", Category.HARMFUL);
	public static final PotionEffectType WEAVING = new PotionEffectType("weaving", Category.HARMFUL);
	public static final PotionEffectType OOZING = new PotionEffectType("oozing", Category.HARMFUL);
	public static final PotionEffectType INFESTED = new PotionEffectType("infested", Category.HARMFUL);
	public static final PotionEffectType BREATH_OF_THE_NAUTILUS = new PotionEffectType("breath_of_the_nautilus", Category.BENEFICIAL);

	private final NamespacedKey key;
	private final Category category;

	private PotionEffectType(String key, Category category) {
		this.key = NamespacedKey.minecraft(key);
		this.category = category;
		BY_KEY.put(this.key, this);
	}

	/** The type with that key, or null. */
	public static PotionEffectType getByKey(NamespacedKey key) {
		return BY_KEY.get(key);
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	public Category getEffectCategory() {
		return category;
	}

	@Override
	public String toString() {
		return "PotionEffectType[" + key + "]";
	}

	/** Whether an effect helps or harms. */
	public enum Category {
		BENEFICIAL, HARMFUL, NEUTRAL
	}
}
