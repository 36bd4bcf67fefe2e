// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks (delays and periods in ticks) or on another thread. */
public interface BukkitScheduler {
	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

	BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

	BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

	void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);

	void cancelTasks(Plugin plugin);
}
