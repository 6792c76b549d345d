package com.beldavel.LLMoPubManager;

import android.app.Activity;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldavel.LLActivity.LLActivity;
import com.mopub.common.privacy.ConsentStatus;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class.
 */
public final class MoPubUtils
{
    /**
     * Held weakly so a destroyed activity can be collected. When it is gone, getMainActivity falls
     * back to LLActivity.selfInstance.
     */
    private static WeakReference<Activity> _mainActivity;

    public static void setMainActivity(@Nullable Activity mainActivity)
    {
        if (mainActivity == null)
        {
            _mainActivity = null;
        }
        else
        {
            _mainActivity = new WeakReference<Activity>(mainActivity);
        }
    }

    public static @NonNull Activity getMainActivity()
    {
        if (_mainActivity == null || _mainActivity.get() == null)
        {
            return LLActivity.selfInstance;
        }
        else
        {
            return _mainActivity.get();
        }
    }

    static boolean isUnityPlayer()
    {
        return LLActivity.selfInstance != null;
    }

    /**
     * Converts dp to pixels.
     *
     * @param dp a dimension as dp to be converted to pixels.
     * @return The number of pixels corresponding to the specified number of dp for the current
     * device.
     */
    public static int convertDpToPx(float dp)
    {
        // Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5, which rounds
        // to 28 px.
        return Math.round(dp * getScreenDensity());
    }

    /**
     * Gets a logical density of the display.
     *
     * @return a logical density of the display of the current device.
     */
    public static float getScreenDensity()
    {
        final DisplayMetrics metrics = new DisplayMetrics();
        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Gets AdMob device ID.
     * AdMob uses MD5 hashing of ANDROID_ID.
     *
     * @return AdMob's device ID associated with the current device. This ID is used to set
     * the test device ID for testing ads.
     */
    @Nullable
    public static String getAdMobDeviceId()
    {
        // md5 returns null for a null or empty ANDROID_ID, and that null passes through to the
        // caller.
        String androidID = md5(Settings.Secure.getString(getMainActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        return androidID != null ? androidID.toUpperCase() : null;
    }

    /**
     * Runs the given Runnable on the main thread.
     *
     * @param runnable The Runnable to run.
     */
    public static void runOnUiThread(@NonNull Runnable runnable)
    {
        // Activity.runOnUiThread runs the task immediately when already on the UI thread, and
        // posts it otherwise.
        getMainActivity().runOnUiThread(runnable);
    }

    /**
     * Hashes the given text using MD5 hasing algorithm.
     *
     * @param text Text to hash.
     * @return The hashed text.
     */
    @Nullable
    static public String md5(@Nullable String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }

        try
        {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();

            for (byte aByte : bytes)
            {
                // Adding 0x100 forces three hex digits, and substring(1, 3) keeps the two-digit,
                // zero-padded byte. For example, byte 0x0A gives 0x10A, "10a", then "0a".
                String hex = Integer.toHexString(0x0100 + (aByte & 0x00FF)).substring(1, 3);
                stringBuilder.append(hex);
            }

            return stringBuilder.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return null;
    }

    /**
     * Converts ConsentStatus to Int.
     *
     * @param status ConsentStatus
     * @return an integer corresponding to the received ConsentStatus.
     */
    public static int ConvertConsentStatusToInt(ConsentStatus status)
    {
        // Maps MoPub consent strings to the integer codes used by callers. Any unrecognised value
        // is treated the same as "unknown" (0). A null status throws here.
        switch (status.getValue())
        {
            case "explicit_yes":
                return 4;
            case "explicit_no":
                return 1;
            case "unknown":
                return 0;
            case "potential_whitelist":
                return 3;
            case "dnt":
                return 2;
            default:
                return 0;
        }
    }
}
