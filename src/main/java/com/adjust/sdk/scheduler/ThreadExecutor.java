package com.adjust.sdk.scheduler;

/**
 * Task submitter; ThreadScheduler extends it with a delayed variant.
 */
public interface ThreadExecutor {

    void submit(Runnable runnable);

    void teardown();
}
