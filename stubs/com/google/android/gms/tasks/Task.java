// Stand-in for Play Services' Task: already complete, with the outcome it was made with.
package com.google.android.gms.tasks;

public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Called at once on the caller's thread, not posted to the main thread as real tasks do.
        listener.onComplete(this);
        return this;
    }
}
