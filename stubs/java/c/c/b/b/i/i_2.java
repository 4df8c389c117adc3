package c.c.b.b.i;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for the task library's Task, which cannot be had here: a result or an exception, given
 * once, that continuations and listeners wait for.
 */
public final class i_2<T> {
    /** continueWithTask's continuation: given the finished task, gives the next one. */
    public interface Continuation<T, R> {
        i_2<R> then(i_2<T> task) throws Exception;
    }

    /** onSuccessTask's continuation: given the result, gives the next task. */
    public interface SuccessContinuation<T, R> {
        i_2<R> then(T result) throws Exception;
    }

    private static final Executor DIRECT = Runnable::run;

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception failure;

    /** A task that has succeeded with the result (the stand-ins' own way to make one). */
    public static <T> i_2<T> forResult(T result) {
        i_2<T> task = new i_2<>();
        task.finish(result, null);
        return task;
    }

    private void finish(T result, Exception failure) {
        List<Runnable> toRun;
        synchronized (this) {
            done = true;
            this.result = result;
            this.failure = failure;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        toRun.forEach(Runnable::run);
    }

    /** Runs the action on the executor once this task is done. */
    private void whenDone(Executor executor, Runnable action) {
        synchronized (this) {
            if (!done) {
                waiting.add(() -> executor.execute(action));
                return;
            }
        }
        executor.execute(action);
    }

    /** isSuccessful. */
    public synchronized boolean n() {
        return done && failure == null;
    }

    /** continueWithTask: the next task ends as the continuation's task does, or fails if it throws. */
    public <R> i_2<R> h(Executor executor, Continuation<T, R> continuation) {
        i_2<R> next = new i_2<>();
        whenDone(executor, () -> {
            try {
                i_2<R> task = continuation.then(this);
                task.whenDone(DIRECT, () -> next.finish(task.result, task.failure));
            } catch (Exception e) {
                next.finish(null, e);
            }
        });
        return next;
    }

    /** onSuccessTask, run directly. */
    public <R> i_2<R> o(SuccessContinuation<T, R> continuation) {
        return p(DIRECT, continuation);
    }

    /** onSuccessTask: a failure passes on without running the continuation. */
    public <R> i_2<R> p(Executor executor, SuccessContinuation<T, R> continuation) {
        return h(executor, task -> {
            if (task.failure != null) {
                throw task.failure;
            }
            return continuation.then(task.result);
        });
    }

    /** addOnCompleteListener: the listener is told on the main thread, once the task is done. */
    public i_2<T> b(Activity activity, d_2<T> listener) {
        whenDone(runnable -> new Handler(Looper.getMainLooper()).post(runnable), () -> listener.a(this));
        return this;
    }
}
