package com.ixlerel.dev500880.app740109;

/**
 * A Cancelable that is a flag: set once by cancel, read by the work it was handed to.
 */
public class CancelSignal implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
