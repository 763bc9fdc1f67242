package com.mivaria.operate.im.port.model.report.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks one after another, in the order they were added.
 */
public class ReportSyncTask implements Runnable {

    private final List<Runnable> tasks = new ArrayList<>();

    public ReportSyncTask addTask(Runnable task) {
        tasks.add(task);
        return this;
    }

    @Override
    public void run() {
        // An exception from one task skips the later ones. Adding a task while this loop runs
        // throws ConcurrentModificationException.
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
