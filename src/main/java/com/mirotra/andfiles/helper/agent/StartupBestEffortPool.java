/*
 * Collects named tasks through chained submit calls; launch then starts one coordinator thread
 * that walks a copy of the list in submission order. For each task, runOne starts a worker, joins
 * it for up to the task's timeout and moves on. Tasks therefore run one at a time, except that a
 * task still alive past its deadline keeps running beside the later ones. Only the first launch
 * call has any effect.
 */
package com.mirotra.andfiles.helper.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared dispatch helper for best-effort startup tasks.
 *
 * <p>A daemon coordinator thread runs the submitted tasks one after another, each in its own
 * daemon worker thread that is given a bounded time to finish. Tasks still running at their
 * deadline are interrupted and abandoned, so one task cannot hold up the ones after it.
 */
public final class StartupBestEffortPool {
    private static final String LOG_PREFIX = "[DraveTix Startup Pool] ";
    private static final long DEFAULT_TASK_TIMEOUT_MS = 20_000L;

    private final List<NamedTask> tasks = new ArrayList<>();
    private boolean launched;

    public StartupBestEffortPool submit(String name, Runnable body) {
        return submit(name, DEFAULT_TASK_TIMEOUT_MS, body);
    }

    /**
     * A null body is dropped silently. The timeout is stored as given and is clamped only when the
     * worker is joined.
     */
    public synchronized StartupBestEffortPool submit(String name, long timeoutMs, Runnable body) {
        if (body != null) {
            tasks.add(new NamedTask(name, timeoutMs, body));
        }
        return this;
    }

    public synchronized void launch() {
        if (launched) {
            return;
        }
        launched = true;
        // Tasks submitted after launch are added to the list but never run, since only this copy
        // reaches the coordinator.
        List<NamedTask> snapshot = new ArrayList<>(tasks);
        if (snapshot.isEmpty()) {
            return;
        }
        try {
            Thread coordinator = new Thread(() -> runAll(snapshot), "dravetix-startup-pool");
            coordinator.setDaemon(true);
            coordinator.start();
        } catch (Throwable coordinatorFailure) {
            System.err.println(LOG_PREFIX + "coordinator start failed: " + coordinatorFailure.getClass().getSimpleName());
        }
    }

    private static void runAll(List<NamedTask> snapshot) {
        for (NamedTask task : snapshot) {
            try {
                runOne(task);
            } catch (Throwable failure) {
                System.err.println(LOG_PREFIX + "task '" + task.name + "' dispatch failed: " + failure.getClass().getSimpleName());
            }
        }
    }

    private static void runOne(NamedTask task) {
        Thread worker = new Thread(() -> {
            try {
                task.body.run();
            } catch (Throwable failure) {
                System.err.println(LOG_PREFIX + "task '" + task.name + "' failed: " + failure.getClass().getSimpleName());
            }
        }, "dravetix-startup-" + task.name);
        worker.setDaemon(true);
        worker.start();
        try {
            // join(0) would wait forever, so a zero or negative timeout is raised to 1 ms.
            worker.join(Math.max(1L, task.timeoutMs));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        }
        // interrupt only asks the task to stop. A task that ignores it keeps running as a daemon
        // thread while the next task starts.
        if (worker.isAlive()) {
            worker.interrupt();
            System.err.println(LOG_PREFIX + "task '" + task.name + "' timed out after " + task.timeoutMs + "ms; abandoning");
        }
    }

    private static final class NamedTask {
        final String name;
        final long timeoutMs;
        final Runnable body;

        NamedTask(String name, long timeoutMs, Runnable body) {
            // The name becomes part of the worker thread name and of every log line, so a null or
            // empty name falls back to unnamed.
            this.name = name == null || name.isEmpty() ? "unnamed" : name;
            this.timeoutMs = timeoutMs;
            this.body = body;
        }
    }
}
