// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

/** The vanilla potions; each spec lists "effect:ticks:amplifier" entries. */
public enum PotionType {
	WATER(""), MUNDANE(""), THICK(""), AWKWARD(""),
	NIGHT_VISION("night_vision:3600:0"), LONG_NIGHT_VISION("night_vision:9600:0"),
	INVISIBILITY("invisibility:3600:0"), LONG_INVISIBILITY("invisibility:9600:0"),
	LEAPING("jump_boost:3600:0"), LONG_LEAPING("jump_boost:9600:0"), STRONG_LEAPING("jump_boost:1800:1"),
	FIRE_RESISTANCE("fire_resistance:3600:0"), LONG_FIRE_RESISTANCE("fire_resistance:9600:0"),
	SWIFTNESS("speed:3600:0"), LONG_SWIFTNESS("speed:9600:0"), STRONG_SWIFTNESS("speed:1800:1"),
	SLOWNESS("slowness:1800:0"), LONG_SLOWNESS("slowness:4800:0"), STRONG_SLOWNESS("slowness:400:3"),
	TURTLE_MASTER("slowness:400:3 resistance:400:2"), LONG_TURTLE_MASTER("slowness:800:3 resistance:800:2"),
	STRONG_TURTLE_MASTER("slowness:400:5 resistance:400:3"),
	WATER_BREATHING("water_breathing:3600:0"), LONG_WATER_BREATHING("water_breathing:9600:0"),
	HEALING("instant_health:1:0"), STRONG_HEALING("instant_health:1:1"),
	HARMING("instant_damage:1:0"), STRONG_HARMING("instant_damage:1:1"),
	POISON("poison:900:0"), LONG_POISON("poison:1800:0"), STRONG_POISON("poison:432:1"),
	REGENERATION("regeneration:900:0"), LONG_REGENERATION("regeneration:1800:0"),
	STRONG_REGENERATION("regeneration:450:1"),
	STRENGTH("strength:3600:0"), LONG_STRENGTH("strength:9600:0"), STRONG_STRENGTH("strength:1800:1"),
	WEAKNESS("weakness:1800:0"), LONG_WEAKNESS("weakness:4800:0"), LUCK("luck:6000:0"),
	SLOW_FALLING("slow_falling:1800:0"), LONG_SLOW_FALLING("slow_falling:4800:0"),
	WIND_CHARGED("wind_charged:3600:0"), WEAVING("weaving:3600:0"), OOZING("oozing:3600:0"),
	INFESTED("infested:3600:0");

	private final String spec;

	PotionType(String spec) {
		this.spec = spec;
	}

	/**
	 * Parses the spec text into new effects on each call, where Paper reads them from the server's
	 * potion data; the four base potions give an empty list in both.
	 */
	public List<PotionEffect> getPotionEffects() {
		List<PotionEffect> effects = new ArrayList<>();
		for (String e : spec.split(" ")) {
			if (e.isEmpty()) continue;
			String[] p = e.split(":");
			effects.add(new PotionEffect(PotionEffectType.getByKey(NamespacedKey.minecraft(p[0])),
					Integer.parseInt(p[1]), Integer.parseInt(p[2])));
		}
		return effects;
	}
}
