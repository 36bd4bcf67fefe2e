// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/** The stand-in's Material tag: a fixed set chosen by name among blocks or items. */
final class MaterialTag implements Tag<Material> {
	private final NamespacedKey key;
	private final Set<Material> values;

	private MaterialTag(String key, boolean blocks, Predicate<String> name) {
		this.key = NamespacedKey.minecraft(key);
		EnumSet<Material> set = EnumSet.noneOf(Material.class);
		for (Material m : Material.values()) {
			if ((blocks ? m.isBlock() : m.isItem()) && name.test(m.name())) set.add(m);
		}
		this.values = Collections.unmodifiableSet(set);
	}

	static Tag<Material> blocks(String key, Predicate<String> name) {
		return new MaterialTag(key, true, name);
	}

	static Tag<Material> items(String key, Predicate<String> name) {
		return new MaterialTag(key, false, name);
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	@Override
	public boolean isTagged(Material item) {
		return values.contains(item);
	}

	@Override
	public Set<Material> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Tag{" + key + "}";
	}
}
