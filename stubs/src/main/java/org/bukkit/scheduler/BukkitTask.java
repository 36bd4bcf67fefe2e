// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
	boolean isCancelled();

	void cancel();
}
