/*
 * Runs a given task once after a delay, as a one-shot timeout. The constructor schedules the task
 * straight away on its own single-thread executor. shutdown cancels the pending run and stops that
 * executor, and there is no way to restart it, so a new timeout needs a new instance.
 */
package com.melritra.audioic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class OvertimeTimer {
    // default timeout in seconds
    private static final int OVERTIME_DELAY_SECONDS = 15;
    // executes the timer
    private final ScheduledExecutorService overtimeTimer;

    // timer future to monitor the timer status
    private ScheduledFuture<?> overtimeFuture;

    private int second = OVERTIME_DELAY_SECONDS;

    /**
     * the only constructor
     */
    public OvertimeTimer(final Runnable runnable, int overTime) {
        overtimeTimer = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
        overtimeFuture = null;
        // A zero or negative overTime keeps the 15-second default, so new OvertimeTimer(task, 0)
        // fires after 15 seconds.
        if(overTime > 0){
            second = overTime;
        }
        // starts the timer
        cancel();
        overtimeFuture = overtimeTimer.schedule(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }, second, TimeUnit.SECONDS);
    }

    /**
     * cancel the timer
     */
    private void cancel() {
        if (overtimeFuture != null) {
            // Passing true interrupts the task if it is already running.
            overtimeFuture.cancel(true);
            overtimeFuture = null;
        }
    }

    /**
     * shutdown the timer
     */
    void shutdown() {
        cancel();
        overtimeTimer.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable runnable) {
            Thread result = new Thread(runnable);
            // Daemon threads keep a pending timer from holding the process open.
            result.setDaemon(true);
            return result;
        }
    }
}
