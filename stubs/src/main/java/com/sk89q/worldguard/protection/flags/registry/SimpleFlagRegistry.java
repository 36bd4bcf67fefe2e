// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

/** A flag registry held in a map. */
public class SimpleFlagRegistry implements FlagRegistry {
	private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

	@Override
	public void register(Flag<?> flag) throws FlagConflictException {
		String nome = flag.getName().toLowerCase(Locale.ROOT);
		if (flags.putIfAbsent(nome, flag) != null)
			throw new FlagConflictException("A flag already exists by the name " + flag.getName());
	}

	@Override
	public Flag<?> get(String name) {
		return name == null ? null : flags.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public int size() {
		return flags.size();
	}

	@Override
	public Iterator<Flag<?>> iterator() {
		return flags.values().iterator();
	}
}
