/*
 * Forwards to android.util.Log and calls String.format only when arguments are given, so a message
 * containing a lone % and no arguments is logged unchanged.
 */
package org.galvivo.foundation;

/**
 * android.util.Log with printf-style arguments.
 */
public final class Log
{
    public static void d(String tag, String format, Object... args)
    {
        android.util.Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String tag, String format, Object... args)
    {
        android.util.Log.e(tag, args.length == 0 ? format : String.format(format, args));
    }
}
