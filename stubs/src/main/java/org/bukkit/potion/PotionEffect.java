// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.potion;

/** An effect of a type, with duration (ticks) and amplifier. */
public final class PotionEffect {
	private final PotionEffectType type;
	private final int duration;
	private final int amplifier;
	private final boolean ambient;
	private final boolean particles;
	private final boolean icon;

	public PotionEffect(PotionEffectType type, int duration, int amplifier) {
		this(type, duration, amplifier, false, true, true);
	}

	public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
			boolean icon) {
		if (type == null) throw new IllegalArgumentException("effect type cannot be null");
		this.type = type;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.particles = particles;
		this.icon = icon;
	}

	public PotionEffectType getType() {
		return type;
	}

	public int getDuration() {
		return duration;
	}

	public int getAmplifier() {
		return amplifier;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PotionEffect o && type.equals(o.type) && duration == o.duration && amplifier == o.amplifier
				&& ambient == o.ambient && particles == o.particles && icon == o.icon;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(type, duration, amplifier, ambient, particles, icon);
	}

	@Override
	public String toString() {
		return type.getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
	}
}
