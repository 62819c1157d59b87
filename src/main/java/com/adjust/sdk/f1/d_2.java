package com.adjust.sdk.f1;

import com.adjust.sdk.k_2;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements a_2 {

    private ScheduledThreadPoolExecutor a;

    public d_2(final String name, boolean active) {
        // One thread, so tasks never overlap. Rejected tasks are only logged and dropped, and
        // their returned future never completes.
        a = new ScheduledThreadPoolExecutor(
                1,
                new f_2(name),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor executor) {
                        k_2.d().d("Runnable [%s] rejected from [%s] ", runnable.toString(), name);
                    }
                }
        );
        // When inactive, the idle thread exits after 10 ms. The next scheduled task starts a new
        // one.
        if (!active) {
            a.setKeepAliveTime(10, TimeUnit.MILLISECONDS);
            a.allowCoreThreadTimeOut(true);
        }
    }

    public ScheduledFuture<?> a(final Runnable runnable, final long initialDelay) {
        return a.schedule(new b_2(runnable), initialDelay, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> a(final Runnable runnable, final long initialDelay, final long delay) {
        return a.scheduleWithFixedDelay(new b_2(runnable), initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    public void a() {
        // Interrupts the running task and discards pending ones. Anything scheduled afterwards is
        // rejected and only logged.
        a.shutdownNow();
    }
}
