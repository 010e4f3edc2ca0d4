// Stand-in for the server API's scheduler: a task runs once its number of ticks has passed.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Object[]> tasks = new ArrayList<Object[]>();
    private long tick = 0;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Object[] {tick + delay, task});
        return tasks.size();
    }

    // Moves on one tick and runs the tasks that are due, in the order they were scheduled.
    public void tick() {
        tick++;
        for (Object[] task : new ArrayList<Object[]>(tasks)) {
            if ((Long) task[0] <= tick) {
                tasks.remove(task);
                ((Runnable) task[1]).run();
            }
        }
    }
}
