package com.google.android.gms.d;

/**
 * Stand-in for the Play-services task completion source (not served here), under the short name
 * the app's classes use.
 */
public final class c<T> {
    private final b_2<T> task = new b_2<>();

    public b_2<T> a() {
        return task;
    }

    public void a(T result) {
        task.complete(result, null);
    }

    public void a(Exception exception) {
        task.complete(null, exception);
    }
}
