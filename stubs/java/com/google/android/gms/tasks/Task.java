// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// asynchronous call; the real library comes with Firebase, which cannot run here (no Google Play
// services, no Firebase server).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** Calls the listener on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException while incomplete or when the task failed. */
    public abstract TResult getResult();

    /** The failure, or null. */
    public abstract Exception getException();
}
