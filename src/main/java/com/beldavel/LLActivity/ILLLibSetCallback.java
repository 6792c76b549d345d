package com.beldavel.LLActivity;

/**
 * Callback handed in by the game (a Unity AndroidJavaProxy); managers call it with none, one or
 * several values.
 */
public interface ILLLibSetCallback
{
    /**
     * A call with no values passes an empty array.
     */
    void OnCallback(Object... args);
}
