// Stand-in runtime for the Paper server (the host is not served here): the scheduler.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks on the server's ticks (run by Host.tick, in tick order) and async tasks on other threads. */
public final class Scheduler implements BukkitScheduler {
	private final Host host;
	private final List<Job> jobs = new ArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();
	private final ExecutorService async = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Scheduler async");
		t.setDaemon(true);
		return t;
	});

	Scheduler(Host host) {
		this.host = host;
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return later(plugin, task, null, 0, -1);
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return later(plugin, task, null, delay, -1);
	}

	@Override
	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return later(plugin, task, null, delay, Math.max(1, period));
	}

	@Override
	public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
		later(plugin, null, task, delay, Math.max(1, period));
	}

	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		Job j = new Job(plugin, task, null, false);
		async.execute(j::run);
		return j;
	}

	@Override
	public void cancelTasks(Plugin plugin) {
		synchronized (jobs) {
			for (Job j : new ArrayList<>(jobs)) if (j.owner.equals(plugin)) j.cancel();
		}
	}

	private Job later(Plugin plugin, Runnable task, Consumer<? super BukkitTask> each, long delay, long period) {
		Job j = new Job(plugin, task, each, true);
		// delay 0 is the next tick, as on the server
		j.due = host.getCurrentTick() + Math.max(1, delay);
		j.period = period;
		synchronized (jobs) {
			jobs.add(j);
		}
		return j;
	}

	/** Runs the tasks due at this tick, earliest first, then in the order they were made. */
	void tick(long now) {
		List<Job> due = new ArrayList<>();
		synchronized (jobs) {
			for (Job j : jobs) if (j.due <= now) due.add(j);
		}
		due.sort(Comparator.comparingLong((Job j) -> j.due).thenComparingInt(j -> j.id));
		for (Job j : due) {
			if (j.cancelled) continue;
			j.run();
			synchronized (jobs) {
				if (j.period > 0 && !j.cancelled) j.due = now + j.period;
				else jobs.remove(j);
			}
		}
	}

	/** Cancels everything and waits (a while) for the async tasks to end. */
	void shutdown() {
		synchronized (jobs) {
			for (Job j : new ArrayList<>(jobs)) j.cancel();
		}
		async.shutdown();
		try {
			if (!async.awaitTermination(10, TimeUnit.SECONDS))
				host.getLogger().warning("Async tasks still running after 10 seconds; leaving them");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private final class Job implements BukkitTask {
		final int id = ids.incrementAndGet();
		final Plugin owner;
		final Runnable task;
		final Consumer<? super BukkitTask> each;
		final boolean sync;
		long due;
		long period = -1;
		volatile boolean cancelled;

		Job(Plugin owner, Runnable task, Consumer<? super BukkitTask> each, boolean sync) {
			if (owner == null || !owner.isEnabled())
				throw new IllegalStateException("Plugin attempted to register task while disabled");
			this.owner = owner;
			this.task = task;
			this.each = each;
			this.sync = sync;
		}

		void run() {
			try {
				if (each != null) each.accept(this);
				else task.run();
			} catch (Throwable t) {
				host.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
			}
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void cancel() {
			cancelled = true;
			synchronized (jobs) {
				jobs.remove(this);
			}
		}
	}
}
