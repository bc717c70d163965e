/*
 * Stand-in for the platform's log scheduler: from context start to close, a daemon thread runs the
 * subclass's logging task every getLogPeriodMs() milliseconds while its logging is enabled.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

public abstract class AbstractLogScheduler implements SmartLifecycle {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractLogScheduler.class);
    private ScheduledExecutorService executor;

    protected abstract Runnable getLoggingRunnable();

    protected abstract boolean isLoggingEnabled();

    protected abstract long getLogPeriodMs();

    @Override
    public synchronized void start() {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        Runnable task = getLoggingRunnable();
        long period = getLogPeriodMs();
        executor.scheduleAtFixedRate(() -> {
            try {
                if (isLoggingEnabled()) {
                    task.run();
                }
            } catch (RuntimeException e) {
                LOG.warn("Scheduled logging failed", e);
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    /** Cancels the schedule and lets a running task finish. */
    @Override
    public synchronized void stop() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
    }

    @Override
    public synchronized boolean isRunning() {
        return executor != null;
    }
}
