package com.google.android.gms.d;

/**
 * Stand-in for the Play-services task (not served here), under the short name the app's classes
 * use: completed once, by its completion source, with a result or an exception.
 */
public final class b_2<T> {
    private boolean complete;
    private T result;
    private Exception exception;

    void complete(T result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        // Returns the field even when incomplete or failed; Play services' getResult throws then.
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
