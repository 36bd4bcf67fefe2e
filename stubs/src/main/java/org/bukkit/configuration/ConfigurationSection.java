// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by dotted path. A getter without a default falls back on the root's defaults; one with a
 * default does not.
 */
public interface ConfigurationSection {
	/** Keys of this section; deep also gives the keys of subsections (sections included), as paths. */
	Set<String> getKeys(boolean deep);

	Map<String, Object> getValues(boolean deep);

	boolean contains(String path);

	boolean contains(String path, boolean ignoreDefault);

	String getCurrentPath();

	String getName();

	Configuration getRoot();

	ConfigurationSection getParent();

	Object get(String path);

	Object get(String path, Object def);

	/** Sets the value; null removes it. Comments on the path stay. */
	void set(String path, Object value);

	ConfigurationSection createSection(String path);

	String getString(String path);

	String getString(String path, String def);

	int getInt(String path);

	int getInt(String path, int def);

	boolean getBoolean(String path);

	boolean getBoolean(String path, boolean def);

	double getDouble(String path);

	double getDouble(String path, double def);

	long getLong(String path);

	long getLong(String path, long def);

	List<?> getList(String path);

	List<?> getList(String path, List<?> def);

	List<String> getStringList(String path);

	List<Integer> getIntegerList(String path);

	List<Long> getLongList(String path);

	ConfigurationSection getConfigurationSection(String path);

	boolean isConfigurationSection(String path);

	/** The comment lines above the path; a null line is a blank line. */
	List<String> getComments(String path);

	List<String> getInlineComments(String path);

	void setComments(String path, List<String> comments);

	void setInlineComments(String path, List<String> comments);
}
