package c.c.b.d.a.h;

import java.util.concurrent.Executor;

/**
 * Stand-in for the in-app-update library's Task, which cannot be had here: it has succeeded with
 * its result.
 */
public final class o<T> {
    private final T result;

    public o(T result) {
        this.result = result;
    }

    /** addOnSuccessListener: the listener gets the result through the executor. */
    public void b(Executor executor, b listener) {
        executor.execute(() -> listener.b(result));
    }
}
