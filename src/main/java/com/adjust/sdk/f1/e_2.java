package com.adjust.sdk.f1;

/**
 * Task submitter; g_2 extends it with a delayed variant.
 */
public interface e_2 {

    void submit(Runnable runnable);

    void a();
}
