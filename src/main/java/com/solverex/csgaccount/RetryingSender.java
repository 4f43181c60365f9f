/*
 * Runs a send attempt that, on failure, hands the same object to a fresh single-thread executor to
 * run again until it succeeds or its retry budget is used up. Subclasses supply trySend as the
 * first attempt and sendPending as the fallback. retriesLeft is shared across all reruns because
 * the same instance is resubmitted, and each rerun is queued only at the end of the previous one,
 * so runs never overlap.
 */
package com.solverex.csgaccount;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class RetryingSender implements Runnable {

    abstract boolean trySend();

    abstract int sendPending(boolean lastTry);

    private int retriesLeft = 60;

    private String label = "";

    private boolean logEnabled = false;

    private int delayMillis = 0;

    /**
     * A null name becomes the label "via ???" used in debug logs; this constructor leaves
     * delayMillis at 0, so no pause follows a failed trySend.
     */
    RetryingSender(int retryCount, String name, boolean logEnabled) {
        this.retriesLeft = retryCount;
        if(name == null)
            this.label = "via " + "???";
        else
            this.label = name;
        this.logEnabled = logEnabled;
    }

    RetryingSender(int retryCount, String name, boolean logEnabled, int firstDelayMillis) {
        this.retriesLeft = retryCount;
        if (name == null)
            this.label = "via " + "???";
        else
            this.label = name;
        this.logEnabled = logEnabled;
        this.delayMillis = firstDelayMillis;
    }

    @Override
    public void run() {
        boolean isOK = trySend();
        // Below 100 ms the pause is skipped; the pause happens on every run where trySend fails,
        // not just the first.
        if (! isOK && delayMillis >= 100) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // only a successful trySend or sendPending ends the loop; otherwise it is rescheduled
        boolean sent = isOK;
        if (!isOK) {
            // lastTry is true only on the final run: with retryCount 2, the runs see retriesLeft
            // 2, 1 and 0, giving three runs in total.
            int resultCode = this.sendPending(this.retriesLeft == 0);
            if (resultCode > 0) {
                if (this.logEnabled)
                    AppLogger.logDebug("runnable_sendingLoop", this.label + " success......");
                sent = true;
            } else {
                if (this.logEnabled)
                    AppLogger.logDebug("runnable_sendingLoop", this.label + " will retry......");
            }
        }
        if (! sent) {
            // Post-decrement: the check uses the old value, so retriesLeft ends at -1 after the
            // last run.
            if (this.retriesLeft-- > 0) {
                ExecutorService threadPool;
                try {
                    if (this.logEnabled)
                        AppLogger.logDebug("runnable_sendingLoop", this.label + " delayed......");
                    // Thread.sleep reads this value as milliseconds; an interrupt here drops the
                    // retry and ends the loop.
                    Thread.sleep(AppState.timeoutSeconds);
                    // A new executor is created for every retry and shut down once the task is queued.
                    threadPool = Executors.newSingleThreadExecutor();
                    threadPool.execute(this);
                    threadPool.shutdown();
                } catch (InterruptedException e) {
                    if (this.logEnabled)
                        AppLogger.logDebug("runnable_sendingLoop", this.label + " canceled");
                }
            }
        }
    }
}
