// Stand-in for the Play services tasks API: a result that is pending, succeeded or failed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A task is completed once, by {@link #setResult} or {@link #setException} (called by the
 * stand-ins that make it). Listeners run on the main looper once it is complete.
 */
public class Task<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * @return a task already succeeded with the result.
     */
    public static <T> Task<T> completed(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    /**
     * @return a task already failed with the exception.
     */
    public static <T> Task<T> failed(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public void setResult(TResult result) {
        this.result = result;
        onComplete();
    }

    public void setException(Exception exception) {
        this.exception = exception;
        onComplete();
    }

    private void onComplete() {
        complete = true;
        for (Runnable call : waiting) {
            post(call);
        }
        waiting.clear();
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /**
     * Like {@link #getResult()}, but throws the failure itself when it is of the given type.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(null, listener);
    }

    /**
     * The listener is dropped when the activity is finishing or gone by the time it would run.
     */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                    return;
                }
                listener.onComplete(Task.this);
            }
        };
        if (complete) {
            post(call);
        } else {
            waiting.add(call);
        }
        return this;
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
