package com.adjust.sdk.f1;

import java.util.concurrent.ScheduledFuture;

/**
 * Scheduling contract; d_2 reads every delay in milliseconds.
 */
public interface a_2 {

    ScheduledFuture<?> a(Runnable runnable, long initialDelay);

    /**
     * Repeats with the delay counted from the end of each run.
     */
    ScheduledFuture<?> a(Runnable runnable, long initialDelay, long delay);

    void a();
}
