package com.ixlerel.dev500880.app740109;

import android.os.AsyncTask;

/**
 * A task that loads something off the main thread and hands the result to its listener on the
 * main thread. A cancelled task calls no listener.
 */
public abstract class BackgroundLoadTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Receives the task's result; what the result is depends on the task. */
    public interface OnTaskCompleted {
        void onTaskCompleted(Object result);
    }

    private final OnTaskCompleted listener;

    protected BackgroundLoadTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTaskCompleted(result);
    }
}
