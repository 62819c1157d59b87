package com.adjust.sdk.f1;

import com.adjust.sdk.k_2;

public class b_2 implements Runnable {

    private Runnable d;

    b_2(final Runnable task) {
        this.d = task;
    }

    @Override
    public void run() {
        // Catching every Throwable keeps a failing run from silently cancelling the later runs of
        // a fixed-delay schedule.
        try {
            d.run();
        } catch (Throwable throwable) {
            k_2.d().f("Runnable error [%s] of type [%s]",
                    throwable.getMessage(),
                    throwable.getClass().getCanonicalName()
            );
        }
    }
}
