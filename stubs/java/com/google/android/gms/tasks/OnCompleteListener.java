// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener; the real
// library comes with Firebase, which cannot run here (no Google Play services, no Firebase server).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
