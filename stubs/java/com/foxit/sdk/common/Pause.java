/*
 * Stand-in for the PDF SDK's pause callback (no registry serves the SDK). The stand-in finishes
 * every parse and render in one step, so it never asks.
 */
package com.foxit.sdk.common;

public interface Pause {
    boolean needPauseNow();
}
