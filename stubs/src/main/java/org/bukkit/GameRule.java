// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** A world game rule with a Boolean or Integer value. */
public class GameRule<T> implements Keyed {
	private final NamespacedKey key;
	private final Class<T> type;

	GameRule(String key, Class<T> type) {
		this.key = NamespacedKey.minecraft(key);
		this.type = type;
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	public Class<T> getType() {
		return type;
	}

	@Override
	public String toString() {
		return "GameRule{key=" + key + ", type=" + type.getSimpleName() + "}";
	}
}
