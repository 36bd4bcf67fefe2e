// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** A registry of keyed values, iterable in registry order. */
public interface Registry<T extends Keyed> extends Iterable<T> {
	Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(java.util.List.of(Enchantment.values()));

	T get(NamespacedKey key);

	/** A fixed registry over a known collection. */
	final class SimpleRegistry<T extends Keyed> implements Registry<T> {
		private final Map<NamespacedKey, T> map = new LinkedHashMap<>();

		public SimpleRegistry(Collection<T> values) {
			for (T t : values) map.put(t.getKey(), t);
		}

		@Override
		public T get(NamespacedKey key) {
			return map.get(key);
		}

		@Override
		public Iterator<T> iterator() {
			return java.util.Collections.unmodifiableCollection(map.values()).iterator();
		}
	}
}
