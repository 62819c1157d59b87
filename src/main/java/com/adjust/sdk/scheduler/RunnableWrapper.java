/*
 * Runs the wrapped task and catches any Throwable it throws, errors included, logging its message
 * and class name through the SDK logger instead of letting it escape run.
 */
package com.adjust.sdk.scheduler;

import com.adjust.sdk.AdjustFactory;

public class RunnableWrapper implements Runnable {

    private Runnable runnable;

    RunnableWrapper(final Runnable task) {
        this.runnable = task;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            AdjustFactory.getLogger().error("Runnable error [%s] of type [%s]",
                    throwable.getMessage(),
                    throwable.getClass().getCanonicalName()
            );
        }
    }
}
