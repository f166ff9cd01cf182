package com.ixlerel.dev500880.app740109;

/**
 * Lets one thread ask work running on another to stop at its next check.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
