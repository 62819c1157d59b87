/*
 * A ThreadExecutor that can also run a task after a delay.
 */
package com.adjust.sdk.scheduler;

public interface ThreadScheduler extends ThreadExecutor {

    void schedule(Runnable runnable, long initialDelay);
}
