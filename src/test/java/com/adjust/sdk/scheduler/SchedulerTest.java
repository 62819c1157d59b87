/*
 * Tests a single-thread scheduler against real time, with Robolectric's ShadowLog capturing the
 * "Adjust" log tag. Each test builds its own scheduler, schedules runnables, waits on latches
 * capped at two seconds, and tears the scheduler down. The logged helper turns captured items into
 * "priority message" strings for the assertions. The tests check a delayed one-shot run on a
 * thread named after the scheduler, a new run once that thread has ended, a fixed-delay schedule
 * that survives a throwing run, and teardown interrupting the running task and rejecting later
 * ones.
 */
package com.adjust.sdk.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    /**
     * Each entry is the Log priority int, a space, then the message, so assertions build their
     * expected text as Log.ERROR or Log.DEBUG plus " ..." string concatenation.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) messages.add(item.type + " " + item.msg);
        return messages;
    }

    @Test
    public void runsOnceAfterDelayOnNamedThreadAndAgainAfterIdleThreadEnds() throws Exception {
        SingleThreadFutureScheduler scheduler = new SingleThreadFutureScheduler("name", false);
        final List<String> threads = new CopyOnWriteArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);
        long start = System.nanoTime();
        // The runnable records the name of the thread it ran on, so the test can check the thread
        // name later.
        scheduler.scheduleFuture(() -> { threads.add(Thread.currentThread().getName()); first.countDown(); }, 50);
        assertTrue(first.await(2, TimeUnit.SECONDS));
        // nanoTime is measured from before scheduling, so this proves the 50 ms delay was honoured
        // and the run did not fire early.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
        Thread.sleep(100);
        // After 100 ms without work, no live thread carries the scheduler's name.
        assertFalse("idle thread ended", Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("name")));

        final CountDownLatch second = new CountDownLatch(1);
        // This is scheduled after that thread is gone, so a run here shows the scheduler can start
        // a fresh thread.
        scheduler.scheduleFuture(second::countDown, 0);
        assertTrue(second.await(2, TimeUnit.SECONDS));
        // Only the first runnable writes to the list, so exactly one entry, "name", is expected.
        assertEquals("[name]", threads.toString());
        scheduler.teardown();
    }

    @Test
    public void throwingRunIsLoggedAndFixedDelayScheduleGoesOn() throws Exception {
        SingleThreadFutureScheduler scheduler = new SingleThreadFutureScheduler("repeat", true);
        final AtomicInteger runs = new AtomicInteger();
        // Three countdowns mean two runs follow the one that throws.
        final CountDownLatch three = new CountDownLatch(3);
        scheduler.scheduleFutureWithFixedDelay(() -> {
            three.countDown();
            // Only the first run throws, so a latch reaching zero proves the schedule went on
            // after the exception.
            if (runs.incrementAndGet() == 1) throw new IllegalStateException("boom");
        }, 0, 20);
        assertTrue(three.await(2, TimeUnit.SECONDS));
        scheduler.teardown();
        // The logged line carries the exception's message in brackets and its fully qualified
        // class name.
        assertTrue(logged().contains(android.util.Log.ERROR
                + " Runnable error [boom] of type [java.lang.IllegalStateException]"));
    }

    @Test
    public void stopInterruptsRunningTaskAndRejectsLaterOnes() throws Exception {
        SingleThreadFutureScheduler scheduler = new SingleThreadFutureScheduler("stop", true);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        final AtomicInteger pendingRuns = new AtomicInteger();
        scheduler.scheduleFuture(() -> {
            started.countDown();
            try {
                // Sleeps well past the latch timeout, so only an interrupt lets the latch release
                // in time.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        }, 0);
        // This run is still 100 ms away when teardown happens, so it must never run.
        scheduler.scheduleFuture(pendingRuns::incrementAndGet, 100);
        assertTrue(started.await(2, TimeUnit.SECONDS));
        scheduler.teardown();
        assertTrue(interrupted.await(2, TimeUnit.SECONDS));

        Runnable late = pendingRuns::incrementAndGet;
        // Scheduled after teardown, so the scheduler must reject it.
        scheduler.scheduleFuture(late, 0);
        Thread.sleep(200);
        // After 200 ms neither the pending delayed run nor the late one has incremented the
        // counter.
        assertEquals(0, pendingRuns.get());
        // The rejection is a debug entry ending with the scheduler's name in brackets and a
        // trailing space.
        assertTrue(logged().stream().anyMatch(m -> m.startsWith(android.util.Log.DEBUG + " Runnable [")
                && m.endsWith("rejected from [stop] ")));
    }
}
