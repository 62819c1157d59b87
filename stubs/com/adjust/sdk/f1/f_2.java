// Stand-in for the Adjust SDK's thread factory (ad service): names each thread after the scheduler.
package com.adjust.sdk.f1;

import java.util.concurrent.ThreadFactory;

public class f_2 implements ThreadFactory {
    private final String name;

    public f_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
