package com.adjust.sdk.scheduler;

import java.util.concurrent.ScheduledFuture;

/**
 * Scheduling contract; SingleThreadFutureScheduler reads every delay in milliseconds.
 */
public interface FutureScheduler {

    ScheduledFuture<?> scheduleFuture(Runnable runnable, long initialDelay);

    /**
     * Repeats with the delay counted from the end of each run.
     */
    ScheduledFuture<?> scheduleFutureWithFixedDelay(Runnable runnable, long initialDelay, long delay);

    void teardown();
}
