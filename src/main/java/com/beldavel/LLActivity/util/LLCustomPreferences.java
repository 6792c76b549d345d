/*
 * Thin static wrappers over one private SharedPreferences file, looked up by name from the given
 * Context on each call. Reads return the stored value or the caller's default. Writes and removals
 * go through apply, so they update memory at once and reach disk asynchronously.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The game's own key-value store, kept in one SharedPreferences file.
 */
public class LLCustomPreferences
{
    /**
     * Changing this name points every read at a different, empty file, and the values already
     * stored would no longer be found.
     */
    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key stored under a different type makes the getter throw ClassCastException instead of
     * returning the default.
     */
    public static int getInt(Context context, String key, int defaultValue)
    {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value)
    {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value)
    {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The returned set belongs to SharedPreferences and should not be modified by the caller.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue)
    {
        return getPreferences(context).getStringSet(key, defaultValue);
    }

    public static void putStringSet(Context context, String key, Set<String> value)
    {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key)
    {
        getPreferences(context).edit().remove(key).apply();
    }
}
