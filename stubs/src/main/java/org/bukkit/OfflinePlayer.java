// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer extends AnimalTamer {
	boolean isOnline();

	@Override
	String getName();

	@Override
	UUID getUniqueId();

	Player getPlayer();

	long getLastSeen();
}
