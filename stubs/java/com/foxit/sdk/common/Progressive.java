/*
 * Stand-in for the PDF SDK's progressive task (no registry serves the SDK). The stand-in does the
 * work when the task starts, so the task is already finished.
 */
package com.foxit.sdk.common;

public class Progressive {
    /** The SDK's states: 0 error, 1 to be continued, 2 finished. */
    private static final int FINISHED = 2;

    /**
     * Always reports finished, unlike the SDK, where each call advances the task a step.
     */
    public int continueProgress() {
        return FINISHED;
    }

    public void release() {
    }
}
