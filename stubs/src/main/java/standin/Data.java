// Stand-in runtime for the Paper server (the host is not served here): a persistent data container.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, kept in their primitive form; equal when the values are. */
public class Data implements PersistentDataContainer, PersistentDataAdapterContext {
	private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

	public Data() {
	}

	@Override
	public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
		if (key == null || type == null || value == null) throw new IllegalArgumentException("Null key, type or value");
		values.put(key, type.toPrimitive(value, this));
	}

	@Override
	public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
		Object v = values.get(key);
		return v != null && type.getPrimitiveType().isInstance(v);
	}

	@Override
	public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
		Object v = values.get(key);
		if (v == null) return null;
		if (!type.getPrimitiveType().isInstance(v))
			throw new IllegalArgumentException("The value at " + key + " is not a " + type.getPrimitiveType().getSimpleName());
		return type.fromPrimitive(type.getPrimitiveType().cast(v), this);
	}

	@Override
	public void remove(NamespacedKey key) {
		values.remove(key);
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	/** The values in their primitive form (the world's file reads and writes them). */
	Map<NamespacedKey, Object> raw() {
		return values;
	}

	/** A deep copy (nested containers too). */
	public Data copy() {
		Data d = new Data();
		values.forEach((k, v) -> d.values.put(k, v instanceof Data n ? n.copy() : v));
		return d;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Data d && values.equals(d.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
