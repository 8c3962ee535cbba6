// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks by server ticks, which only the host advances; nothing runs by wall-clock time.
 */
public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(task, currentTick + delay, period));
		return tasks.size();
	}

	/** Host part: advances one tick and runs, in the order they were scheduled, the tasks due. */
	public void tick() {
		currentTick++;
		for (Task task : new ArrayList<>(tasks)) {
			if (task.due == currentTick) {
				task.runnable.run();
				if (task.period > 0) {
					task.due += task.period;
				} else {
					tasks.remove(task);
				}
			}
		}
	}

	private static class Task {
		final Runnable runnable;
		long due;
		final long period;

		Task(Runnable runnable, long due, long period) {
			this.runnable = runnable;
			this.due = due;
			this.period = period;
		}
	}
}
