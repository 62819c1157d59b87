package com.adjust.sdk.f1;

public interface g_2 extends e_2 {

    /**
     * Runs the task once after the given delay.
     */
    void a(Runnable runnable, long initialDelay);
}
