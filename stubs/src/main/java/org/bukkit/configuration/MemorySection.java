// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: values in insertion order, each with its comment lines. */
public class MemorySection implements ConfigurationSection {
	/** A value with the comments above it and on its line. */
	private static final class Voce {
		Object valore;
		List<String> commenti = List.of();
		List<String> inline = List.of();

		Voce(Object valore) {
			this.valore = valore;
		}
	}

	private final Map<String, Voce> map = new LinkedHashMap<>();
	private final Configuration root;
	private final ConfigurationSection parent;
	private final String path;
	private final String fullPath;

	/** Only for a Configuration, which is its own root. */
	protected MemorySection() {
		if (!(this instanceof Configuration))
			throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
		this.path = "";
		this.fullPath = "";
		this.parent = null;
		this.root = (Configuration) this;
	}

	protected MemorySection(ConfigurationSection parent, String path) {
		this.path = path;
		this.parent = parent;
		this.root = parent.getRoot();
		if (root == null) throw new IllegalStateException("Path cannot be orphaned");
		this.fullPath = createPath(parent, path);
	}

	@Override
	public Set<String> getKeys(boolean deep) {
		Set<String> result = new LinkedHashSet<>();
		chiavi(result, this, deep);
		return result;
	}

	@Override
	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> result = new LinkedHashMap<>();
		valori(result, this, deep);
		return result;
	}

	private void chiavi(Set<String> out, ConfigurationSection section, boolean deep) {
		if (section instanceof MemorySection) {
			for (Map.Entry<String, Voce> e : ((MemorySection) section).map.entrySet()) {
				out.add(createPath(section, e.getKey(), this));
				if (deep && e.getValue().valore instanceof ConfigurationSection)
					chiavi(out, (ConfigurationSection) e.getValue().valore, true);
			}
		} else {
			for (String k : section.getValues(deep).keySet()) out.add(createPath(section, k, this));
		}
	}

	private void valori(Map<String, Object> out, ConfigurationSection section, boolean deep) {
		if (section instanceof MemorySection) {
			for (Map.Entry<String, Voce> e : ((MemorySection) section).map.entrySet()) {
				Object v = e.getValue().valore;
				out.put(createPath(section, e.getKey(), this), v);
				if (deep && v instanceof ConfigurationSection) valori(out, (ConfigurationSection) v, true);
			}
		} else {
			for (Map.Entry<String, Object> e : section.getValues(deep).entrySet())
				out.put(createPath(section, e.getKey(), this), e.getValue());
		}
	}

	@Override
	public boolean contains(String path) {
		return contains(path, false);
	}

	@Override
	public boolean contains(String path, boolean ignoreDefault) {
		return (ignoreDefault ? get(path, null) : get(path)) != null;
	}

	@Override
	public String getCurrentPath() {
		return fullPath;
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public Configuration getRoot() {
		return root;
	}

	@Override
	public ConfigurationSection getParent() {
		return parent;
	}

	@Override
	public Object get(String path) {
		return get(path, getDefault(path));
	}

	@Override
	public Object get(String path, Object def) {
		if (path.isEmpty()) return this;
		int i1 = -1, i2;
		ConfigurationSection section = this;
		// Unlike Bukkit, which first checks contains(node, true) and returns def when a node is
		// missing, this walk calls getConfigurationSection directly. Reading a.b when a exists
		// only in the defaults therefore creates an empty section a here. The separator is always
		// '.', where Bukkit reads it from the root's options().
		while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
			section = section.getConfigurationSection(path.substring(i2, i1));
			if (section == null) return def;
		}
		String key = path.substring(i2);
		if (section == this) {
			Voce v = map.get(key);
			return v == null ? def : v.valore;
		}
		return section.get(key, def);
	}

	@Override
	public void set(String path, Object value) {
		if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
		int i1 = -1, i2;
		ConfigurationSection section = this;
		while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
			String node = path.substring(i2, i1);
			ConfigurationSection sub = section.getConfigurationSection(node);
			if (sub == null) {
				if (value == null) return;
				section = section.createSection(node);
			} else {
				section = sub;
			}
		}
		String key = path.substring(i2);
		if (section != this) {
			section.set(key, value);
			return;
		}
		if (value == null) {
			map.remove(key);
			return;
		}
		Voce v = map.get(key);
		if (v == null) map.put(key, new Voce(value));
		else v.valore = value;
	}

	@Override
	public ConfigurationSection createSection(String path) {
		if (path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
		int i1 = -1, i2;
		ConfigurationSection section = this;
		while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
			String node = path.substring(i2, i1);
			ConfigurationSection sub = section.getConfigurationSection(node);
			section = sub == null ? section.createSection(node) : sub;
		}
		String key = path.substring(i2);
		if (section != this) return section.createSection(key);
		ConfigurationSection result = new MemorySection(this, key);
		map.put(key, new Voce(result));
		return result;
	}

	@Override
	public String getString(String path) {
		Object def = getDefault(path);
		return getString(path, def != null ? def.toString() : null);
	}

	@Override
	public String getString(String path, String def) {
		Object val = get(path, def);
		return val != null ? val.toString() : def;
	}

	@Override
	public int getInt(String path) {
		Object def = getDefault(path);
		return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
	}

	@Override
	public int getInt(String path, int def) {
		Object val = get(path, def);
		return val instanceof Number ? ((Number) val).intValue() : def;
	}

	@Override
	public boolean getBoolean(String path) {
		Object def = getDefault(path);
		return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
	}

	@Override
	public boolean getBoolean(String path, boolean def) {
		Object val = get(path, def);
		return val instanceof Boolean ? (Boolean) val : def;
	}

	@Override
	public double getDouble(String path) {
		Object def = getDefault(path);
		return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
	}

	@Override
	public double getDouble(String path, double def) {
		Object val = get(path, def);
		return val instanceof Number ? ((Number) val).doubleValue() : def;
	}

	@Override
	public long getLong(String path) {
		Object def = getDefault(path);
		return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
	}

	@Override
	public long getLong(String path, long def) {
		Object val = get(path, def);
		return val instanceof Number ? ((Number) val).longValue() : def;
	}

	@Override
	public List<?> getList(String path) {
		Object def = getDefault(path);
		return getList(path, def instanceof List ? (List<?>) def : null);
	}

	@Override
	public List<?> getList(String path, List<?> def) {
		Object val = get(path, def);
		return val instanceof List ? (List<?>) val : def;
	}

	/** Strings and boxed primitives of the list, as strings; an empty list if there is none. */
	@Override
	public List<String> getStringList(String path) {
		List<?> list = getList(path);
		if (list == null) return new ArrayList<>(0);
		List<String> result = new ArrayList<>();
		// Any Number is kept, so a BigInteger or BigDecimal also becomes a string here; Bukkit
		// keeps only String and the eight primitive wrapper classes.
		for (Object o : list)
			if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
				result.add(String.valueOf(o));
		return result;
	}

	@Override
	public List<Integer> getIntegerList(String path) {
		List<?> list = getList(path);
		if (list == null) return new ArrayList<>(0);
		List<Integer> result = new ArrayList<>();
		for (Object o : list) {
			if (o instanceof Number) {
				result.add(((Number) o).intValue());
			} else if (o instanceof Character) {
				result.add((int) (Character) o);
			} else if (o instanceof String) {
				try {
					result.add(Integer.valueOf((String) o));
				} catch (NumberFormatException ignorato) {
					// Non e' un numero: si salta.
				}
			}
		}
		return result;
	}

	@Override
	public List<Long> getLongList(String path) {
		List<?> list = getList(path);
		if (list == null) return new ArrayList<>(0);
		List<Long> result = new ArrayList<>();
		for (Object o : list) {
			if (o instanceof Number) {
				result.add(((Number) o).longValue());
			} else if (o instanceof Character) {
				result.add((long) (Character) o);
			} else if (o instanceof String) {
				try {
					result.add(Long.valueOf((String) o));
				} catch (NumberFormatException ignorato) {
					// Non e' un numero: si salta.
				}
			}
		}
		return result;
	}

	/**
	 * The section at the path. If only the defaults have one, an empty section is created here, as
	 * the real API does.
	 */
	@Override
	public ConfigurationSection getConfigurationSection(String path) {
		Object val = get(path, null);
		if (val != null) return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
		val = get(path, getDefault(path));
		return val instanceof ConfigurationSection ? createSection(path) : null;
	}

	@Override
	public boolean isConfigurationSection(String path) {
		return get(path) instanceof ConfigurationSection;
	}

	/** The value of the same path in the root's defaults, or null. */
	protected Object getDefault(String path) {
		Configuration defaults = root.getDefaults();
		return defaults == null ? null : defaults.get(createPath(this, path));
	}

	@Override
	public List<String> getComments(String path) {
		Voce v = voce(path);
		return v == null ? Collections.emptyList() : v.commenti;
	}

	@Override
	public List<String> getInlineComments(String path) {
		Voce v = voce(path);
		return v == null ? Collections.emptyList() : v.inline;
	}

	@Override
	public void setComments(String path, List<String> comments) {
		Voce v = voce(path);
		if (v != null) v.commenti = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
	}

	@Override
	public void setInlineComments(String path, List<String> comments) {
		Voce v = voce(path);
		if (v != null) v.inline = comments == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(comments));
	}

	/** The entry at the path, or null. */
	private Voce voce(String path) {
		int i = path.lastIndexOf('.');
		if (i < 0) return map.get(path);
		Object s = get(path.substring(0, i), null);
		return s instanceof MemorySection ? ((MemorySection) s).voce(path.substring(i + 1)) : null;
	}

	/** The full path of key in section, from the root. */
	public static String createPath(ConfigurationSection section, String key) {
		// A null section gives just the key here (key "a" gives "a"), where Bukkit rejects a null
		// section with an IllegalArgumentException.
		return createPath(section, key, section == null ? null : section.getRoot());
	}

	/** The path of key in section, relative to relativeTo. */
	public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
		StringBuilder builder = new StringBuilder();
		for (ConfigurationSection p = section; p != null && p != relativeTo; p = p.getParent()) {
			if (builder.length() > 0) builder.insert(0, '.');
			builder.insert(0, p.getName());
		}
		if (key != null && !key.isEmpty()) {
			if (builder.length() > 0) builder.append('.');
			builder.append(key);
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
				+ (root == null ? null : root.getClass().getSimpleName()) + "']";
	}
}
