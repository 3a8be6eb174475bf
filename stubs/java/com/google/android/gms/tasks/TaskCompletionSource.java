// Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: makes a
// Task and completes it once; the real library comes with Firebase, which cannot run here (no
// Google Play services, no Firebase server).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final SimpleTask task = new SimpleTask();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    private class SimpleTask extends Task<TResult> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        synchronized void complete(TResult result, Exception exception) {
            if (complete) {
                // For a second completion the real library throws
                // DuplicateTaskCompletionException, a subclass of IllegalStateException; this stub
                // throws a plain IllegalStateException.
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            for (OnCompleteListener<TResult> listener : listeners) {
                post(listener);
            }
            listeners.clear();
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (complete) {
                post(listener);
            } else {
                listeners.add(listener);
            }
            return this;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        private void post(final OnCompleteListener<TResult> listener) {
            mainHandler.post(() -> listener.onComplete(this));
        }
    }
}
