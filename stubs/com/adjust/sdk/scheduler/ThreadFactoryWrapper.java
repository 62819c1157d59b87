// Stand-in for the Adjust SDK's thread factory (ad service): names each thread after the scheduler.
package com.adjust.sdk.scheduler;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryWrapper implements ThreadFactory {
    private final String name;

    public ThreadFactoryWrapper(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
