/*
 * Wraps a Handler on the given looper; post queues each runnable to run later on that looper's
 * thread, in the order posted.
 */
package org.galvivo.foundation.apphost;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work on one looper's thread.
 */
public class SynchronizationContext
{
    private final Handler handler;

    public SynchronizationContext(Looper looper)
    {
        handler = new Handler(looper);
    }

    public void post(Runnable runnable)
    {
        handler.post(runnable);
    }
}
