/*
 * Runs tasks one at a time on a single named thread, each after a delay in milliseconds. After
 * teardown, new tasks are only logged.
 */
package com.adjust.sdk.scheduler;

import com.adjust.sdk.AdjustFactory;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadFutureScheduler implements FutureScheduler {

    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    public SingleThreadFutureScheduler(final String name, boolean active) {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
                1,
                new ThreadFactoryWrapper(name),
                new RejectedExecutionHandler() {
                    // Replaces the default rejection, which throws. The schedule call then still
                    // returns a future, but that future never runs.
                    @Override
                    public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor executor) {
                        AdjustFactory.getLogger().debug("Runnable [%s] rejected from [%s] ", runnable.toString(), name);
                    }
                }
        );
        // Lets the idle thread end 10 ms after the queue empties. The keep-alive is set first
        // because allowCoreThreadTimeOut rejects a non-positive one.
        if (!active) {
            scheduledThreadPoolExecutor.setKeepAliveTime(10, TimeUnit.MILLISECONDS);
            scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
    }

    public ScheduledFuture<?> scheduleFuture(final Runnable runnable, final long initialDelay) {
        return scheduledThreadPoolExecutor.schedule(new RunnableWrapper(runnable), initialDelay, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleFutureWithFixedDelay(final Runnable runnable, final long initialDelay, final long delay) {
        // The fixed delay counts from the end of each run: with delay 1000 and a 300 ms run, the
        // next run starts 1300 ms after the previous start.
        return scheduledThreadPoolExecutor.scheduleWithFixedDelay(new RunnableWrapper(runnable), initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    public void teardown() {
        // Interrupts a running task and drops the queued ones without running them.
        scheduledThreadPoolExecutor.shutdownNow();
    }
}
