// Stand-in for Google Play services' Task (com.google.android.gms.tasks): the outcome of an
// asynchronous call. The stand-ins end their tasks at once; each listener is then called on the
// main looper, as on a device.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Task(TResult result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result)
    {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception)
    {
        return new Task<TResult>(null, exception);
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    public TResult getResult()
    {
        // On a failed task this gives null, where Play services throws a
        // RuntimeExecutionException.
        return result;
    }

    public Exception getException()
    {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener)
    {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener)
    {
        if (exception != null)
        {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
