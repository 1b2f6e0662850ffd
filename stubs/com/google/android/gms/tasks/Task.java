// Stand-in for Play services' Task: completes once, with a result or an exception, and runs its listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    /**
     * Returns the stored value even when unfinished or failed; Play services' Task throws in both
     * cases.
     */
    public synchronized T getResult() { return result; }

    public synchronized Exception getException() { return exception; }

    public void setResult(T value) { finish(value, null); }

    public void setException(Exception e) { finish(null, e); }

    private void finish(T value, Exception e) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (OnCompleteListener<T> listener : waiting) listener.onComplete(this);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // Listeners run here on the calling or completing thread; Play services' Task runs them on
        // the main thread by default.
        listener.onComplete(this);
        return this;
    }

    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        Task<R> next = new Task<>();
        addOnCompleteListener(done -> {
            try {
                continuation.then(done).addOnCompleteListener(r -> {
                    if (r.isSuccessful()) next.setResult(r.getResult()); else next.setException(r.getException());
                });
            } catch (Exception e) {
                next.setException(e);
            }
        });
        return next;
    }
}
