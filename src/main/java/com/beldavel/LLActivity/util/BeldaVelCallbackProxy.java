package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Holds a game callback and calls it on the thread that set it: each call is posted to the looper
 * of that thread, or made at once where that thread has none. With no callback it does nothing.
 */
public class BeldaVelCallbackProxy implements ILLLibSetCallback
{
    public enum HandlerMode
    {
        SaveThread
    }

    private ILLLibSetCallback _callback;
    private Handler _handler;

    public BeldaVelCallbackProxy()
    {
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode)
    {
        setCallback(callback, mode);
    }

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode)
    {
        _callback = callback;
        // This is the looper of the thread calling setCallback, not of the one calling OnCallback.
        // A thread without a looper gets direct calls.
        Looper looper = Looper.myLooper();
        _handler = looper != null ? new Handler(looper) : null;
    }

    @Override
    public void OnCallback(final Object... args)
    {
        // Read once, so a posted call goes to the callback that was set at call time, even if
        // setCallback replaces it first.
        final ILLLibSetCallback callback = _callback;
        if (callback == null)
        {
            return;
        }
        if (_handler == null)
        {
            callback.OnCallback(args);
            return;
        }
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.OnCallback(args);
            }
        });
    }
}
