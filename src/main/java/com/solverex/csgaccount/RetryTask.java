package com.solverex.csgaccount;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runnable that retries performStep after a delay until it succeeds, is canceled or runs out of
 * retries.
 */
abstract class RetryTask implements Runnable {
    private int attempts = 0;
    /**
     * With maxRetries 4, onRetryLimit first fires on the fifth failure and then on every failure
     * after that.
     */
    private int maxRetries = 4;
    private int retriesLeft = 60;//default
    private long delayMillis = 500;//default
    private String label = ConfigStrings.blankValue();
    private boolean verbose = false;
    private Runnable self = null;

    RetryTask(int retries, String label) {
        // Keeps a reference to this task so the anonymous delay runnable can schedule it again.
        this.self = this;
        this.retriesLeft = retries;
        this.label = label;
    }

    RetryTask(int retries, String label, boolean verbose) {
        this.self = this;
        this.retriesLeft = retries;
        this.label = label;
        this.verbose = verbose;
    }
    //invoked on every retry once attempts exceed maxRetries
    abstract void onRetryLimit();
    //returns true when no further step needs to run
    abstract boolean isComplete();
    //performStep returns >0 on success, -2 to cancel, anything else to retry
    abstract int performStep();
    //runs one step and schedules a delayed re-run on failure
    @Override
    public void run() {
        int result = 0;
        boolean retry = false;
        // A task already complete does nothing and is not scheduled again.
        if(isComplete() == false) {
            result = performStep();
            if (result > 0) {
                if (this.verbose && this.label.isEmpty() == false)
                    AppLogger.logDebug("runnable_saveData", this.label + " success......" + String.valueOf(this.retriesLeft));
            }
            else {
                String message = ConfigStrings.blankValue();
                if(result == -2) {
                    message = this.label + " Canceled......";
                }
                else {
                    //let iteration control continue retry
                    retry = true;
                    message = this.label  + " will retry......" + String.valueOf(this.retriesLeft);
                }
                if(this.verbose && this.label.isEmpty() == false)
                    AppLogger.logDebug("runnable_saveData", message);
            }
        }

        if(retry) {
            this.attempts++;
            // For example, with retries = 3, the task runs at most 3 times, since no new run is
            // scheduled once retriesLeft reaches 0.
            this.retriesLeft--;
            //is a failed completion
            if (this.attempts > this.maxRetries) {
                onRetryLimit();
            }
            //seek re-execution
            if (this.retriesLeft > 0) {

                if (this.verbose)
                    AppLogger.logDebug("runnable_saveData", this.label + " delayed......" + String.valueOf(this.retriesLeft));

                // The delay runs on its own thread, so the step is not blocked during the 500 ms
                // wait.
                Runnable runnableDelayStart = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Sleep
                            Thread.sleep(delayMillis);
                            // Each attempt creates two new single-thread executors, and each
                            // is shut down once its task has been handed over.
                            ExecutorService stepExecutor = Executors.newSingleThreadExecutor();
                            stepExecutor.execute(self);
                            stepExecutor.shutdown();
                        } catch (InterruptedException e) {

                        }
                    }
                };
                ExecutorService delayExecutor = Executors.newSingleThreadExecutor();
                delayExecutor.execute(runnableDelayStart);
                delayExecutor.shutdown();
            }

        }
    }
}
