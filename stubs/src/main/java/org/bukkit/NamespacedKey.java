// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A namespace:key pair, validated as the real one is. */
public final class NamespacedKey implements net.kyori.adventure.key.Key {
	public static final String MINECRAFT = "minecraft";

	private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
	private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

	private final String namespace;
	private final String key;

	public NamespacedKey(String namespace, String key) {
		if (namespace == null || !NAMESPACE.matcher(namespace).matches())
			throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
		if (key == null || !KEY.matcher(key).matches())
			throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
		// Bukkit's constructor also rejects a key whose namespace:key text is 256 characters or
		// longer; this stub sets no length limit.
		this.namespace = namespace;
		this.key = key;
	}

	public NamespacedKey(Plugin plugin, String key) {
		this(plugin.getName().toLowerCase(Locale.ROOT), key);
	}

	public static NamespacedKey minecraft(String key) {
		return new NamespacedKey(MINECRAFT, key);
	}

	/** "ns:key" or "key" (minecraft); null when not a valid key. */
	public static NamespacedKey fromString(String string) {
		// Null or empty input gives null in this stub, unlike Bukkit, which throws
		// IllegalArgumentException.
		if (string == null || string.isEmpty()) return null;
		String[] parti = string.split(":", 3);
		if (parti.length > 2) return null;
		String ns = parti.length == 2 ? parti[0] : MINECRAFT;
		String k = parti.length == 2 ? parti[1] : parti[0];
		if (ns.isEmpty()) ns = MINECRAFT;
		if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
		return new NamespacedKey(ns, k);
	}

	public String getKey() {
		return key;
	}

	@Override
	public String namespace() {
		return namespace;
	}

	@Override
	public String value() {
		return key;
	}

	@Override
	public String asString() {
		return namespace + ":" + key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + key.hashCode();
	}

	@Override
	public String toString() {
		return asString();
	}
}
