/*
 * Wraps Facebook login, access tokens and app-event logging behind static entry points that
 * forward to one singleton. Creating the singleton registers an activity listener with LLActivity
 * whose onActivityResult forwards to the SDK's CallbackManager. LLFacebookInit creates that
 * CallbackManager and the AppEventsLogger; login and activity results use the first, and the
 * logging methods are skipped while the second is null. Login stores proxies for the caller's
 * callbacks in fields that one shared FacebookCallback answers later. Logout, token lookup and
 * event logging act on the SDK's current state right away.
 */
package com.beldavel.LLFacebookManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class LLFacebookManager
{
    private final static String TAG = "LLFacebookManager";

    private final static boolean TEST = false;

    private static LLFacebookManager _instanceTest = null;

    private Object _activity;
    /**
     * Null until LLFacebookInit runs; every log method checks it and does nothing while it is
     * null.
     */
    private AppEventsLogger _logger;
    /**
     * Created in initialize; login and onActivityResult dereference it, so LLFacebookInit has to
     * run before either or they throw NullPointerException.
     */
    private CallbackManager _callbackManager;
    /**
     * Replaced on each login made while logged out; it receives true once a token arrives, and
     * false on cancel or error.
     */
    private BeldaVelCallbackProxy _callbackLogin;
    /**
     * Receives the token string only on a successful login; cancel and error leave it unanswered.
     */
    private BeldaVelCallbackProxy _callbackGetToken;

    /**
     * Read permissions requested at login, in the order profile, email, friends.
     */
    private static final String PERMISSION_EMAIL = "email";
    private static final String PERMISSION_PROFILE = "public_profile";
    private static final String PERMISSION_FRIENDS = "user_friends";

    //*********************************************************************** 
    // ACTIVITY HANDLERS
    //**********************************************************************
    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener()
    {
        public void onResume()
        {
        }

        public boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Returns the CallbackManager's answer on whether it handled this request code.
            return _callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        public void onPause()
        {
        }

        public void onStop()
        {
        }

        public void onDestroy()
        {
        }
    };

    public LLInterfaces.ILLActivityListener getActivityListener()
    {
        return _activityListener;
    }

    /**
     * One callback object serves every login; it reads the proxy fields when the result arrives,
     * so the most recent login's proxies are the ones answered.
     */
    private FacebookCallback<LoginResult> _facebookCallback = new FacebookCallback<LoginResult>()
    {
        public void onSuccess(LoginResult result)
        {
            // A success that carries no access token answers neither proxy.
            if (result.getAccessToken() != null)
            {
                LLCustomDebug.logDebug(TAG, "Token is available");
                if(_callbackLogin != null)
                    _callbackLogin.OnCallback(true);
                if(_callbackGetToken != null)
                    _callbackGetToken.OnCallback(result.getAccessToken().getToken());
            }
        }

        // On cancel and error only the login proxy is told; the token proxy is not answered.
        public void onCancel()
        {
            LLCustomDebug.logDebug(TAG, "Login cancelled");
            if(_callbackLogin != null)
                _callbackLogin.OnCallback(false);
        }

        public void onError(FacebookException error)
        {
            LLCustomDebug.logDebug(TAG, "Login error " + error.getMessage());
            if(_callbackLogin != null)
                _callbackLogin.OnCallback(false);
        }
    };

    //*********************************************************************** 
    // SINGLETON
    //**********************************************************************
    private static class Singleton
    {
        /**
         * Holder class: the instance is built on the first getInstance call, once.
         */
        private static final LLFacebookManager instance = new LLFacebookManager();

        private static LLFacebookManager getInstance()
        {
            return instance;
        }
    }

    private static LLFacebookManager getInstance()
    {
        return Singleton.getInstance();
    }

    //*********************************************************************** 
    // CONSTRUCTOR
    //**********************************************************************
    public LLFacebookManager(Activity activity)
    {
    }

    private LLFacebookManager()
    {
        LLCustomDebug.logDebug(TAG, "Start LLFacebookManager");
        // LLActivity.selfInstance must already exist when the first static entry point runs, since
        // the listener is registered on it here.
        LLActivity.selfInstance.AddHandler(_activityListener);
    }

    //*********************************************************************** 
    // METHODS
    //**********************************************************************

    private void initialize()
    {
        LLCustomDebug.logDebug(TAG, "LLFacebookManager initialize");
        // Each call builds a fresh CallbackManager, so a second LLFacebookInit replaces it and the
        // listener forwards results to the newest one.
        _callbackManager = CallbackManager.Factory.create();
        AppEventsLogger.activateApp(getCurrentActivity().getApplication());
        _logger = AppEventsLogger.newLogger(getCurrentActivity());
    }

    private void login(final ILLLibSetCallback callback, final ILLLibSetCallback callbackEmail, final ILLLibSetCallback callbackFriends, final ILLLibSetCallback callbackProfile, final ILLLibSetCallback callbackToken)
    {
        // When a current access token exists, nothing happens and the given callbacks are never
        // answered.
        if (isLogin() == false)
        {
            _callbackLogin = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
            _callbackGetToken = new BeldaVelCallbackProxy(callbackToken, BeldaVelCallbackProxy.HandlerMode.SaveThread);
            // Registering again on every login keeps the LoginManager tied to the current
            // CallbackManager.
            LoginManager.getInstance().registerCallback(_callbackManager, _facebookCallback);
            // The result comes back through the activity's onActivityResult, which this class's
            // listener passes to the CallbackManager and on to the shared FacebookCallback.
            LoginManager.getInstance().logInWithReadPermissions(getCurrentActivity(), Arrays.asList(PERMISSION_PROFILE, PERMISSION_EMAIL, PERMISSION_FRIENDS));
        }
    }

    private void getUserEmail(final ILLLibSetCallback callback)
    {
    }

    private void getUserProfile(final ILLLibSetCallback callback)
    {
    }

    private void getUserFriends(final ILLLibSetCallback callback)
    {
    }

    private void logout(final ILLLibSetCallback callback)
    {
        if (isLogin() == true)
        {
            // The callback is answered directly on the calling thread with false, and only when a
            // token existed; if already logged out it is not called.
            LoginManager.getInstance().logOut();

            if (callback != null)
                callback.OnCallback(false);
        }
    }

    private boolean isLogin()
    {
        // Logged in means the SDK holds a current access token.
        return AccessToken.getCurrentAccessToken() != null;
    }

    private void getCurrentUserToken(final ILLLibSetCallback callback)
    {
        // Answers at once on the calling thread with the token string; it does nothing when logged
        // out or when callback is null.
        if (isLogin() == true && callback != null)
            callback.OnCallback(AccessToken.getCurrentAccessToken().getToken());
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.selfInstance;
    }

    private void logEvent(String eventName, double valueToSum, int numParameters, String[] params, String[] values)
    {
        if(_logger != null)
        {
            // Parameters are attached only when both arrays are non-null; otherwise the event is
            // logged with just its name and valueToSum.
            if (params != null && values != null)
                _logger.logEvent(eventName, valueToSum, getBundleFromParams(params, values));
            else
                _logger.logEvent(eventName, valueToSum);

            LLCustomDebug.logDebug(TAG, "logEvent : " + eventName);
        }
    }

    private void logEvent(String eventName, int numParameters, String[] params, String[] values)
    {
        if(_logger != null)
        {
            // Same rule as above, using the SDK calls that take no valueToSum.
            if (params != null && values != null)
                _logger.logEvent(eventName, getBundleFromParams(params, values));
            else
                _logger.logEvent(eventName);

            LLCustomDebug.logDebug(TAG, "logEvent : " + eventName);
        }
    }

    private Bundle getBundleFromParams(String[] params, String[] values)
    {
        Bundle bundle;
        bundle = new Bundle();
        // Pairs params[i] with values[i] over params.length, so values must be at least as long.
        // For example, params {"level","mode"} and values {"3","hard"} give level=3 and mode=hard.
        // A repeated key keeps its later value.
        for (int i = 0; i < params.length; ++i)
            bundle.putString(params[i], values[i]);
        return bundle;
    }

    private void logPurchase(double valueToSum, String currencyCode, String[] params, String[] values)
    {
        if(_logger != null)
        {
            Bundle bundle;
            bundle = new Bundle();

            // Currency.getInstance throws IllegalArgumentException for a code that is not a
            // supported ISO 4217 code, and NullPointerException for null; this runs only once the
            // logger exists.
            Currency currency = Currency.getInstance(currencyCode);
            if (params != null && values != null)
            {
                // Same index pairing as getBundleFromParams, with the same length rule for values.
                for (int i = 0; i < params.length; ++i)
                    bundle.putString(params[i], values[i]);

                // BigDecimal.valueOf goes through the double's string form, so 0.99 is sent as
                // 0.99 and not as its long binary expansion.
                _logger.logPurchase(BigDecimal.valueOf(valueToSum), currency, bundle);
            }
            else
                _logger.logPurchase(BigDecimal.valueOf(valueToSum), currency);

            LLCustomDebug.logDebug(TAG, "logPurchase : " + valueToSum + " " + currencyCode);
        }
    }

    //*********************************************************************** 
    // INTERFACES
    //**********************************************************************

    public static void LLFacebookInit(String appID, String eventID, String purchaseID)
    {
        // The first static call builds the singleton and registers its listener before initialize
        // reads the Application from LLActivity.selfInstance.
        getInstance().initialize();
    }

    public static void LLFacebookLogin(final ILLLibSetCallback callback)
    {
        // Only the login result is wanted here; the null token callback is still wrapped in a
        // proxy.
        getInstance().login(callback, null, null, null, null);
    }

    public static void LLFacebookLoginWithGetData(final ILLLibSetCallback callback, final ILLLibSetCallback callbackEmail, final ILLLibSetCallback callbackFriends, final ILLLibSetCallback callbackProfile, final ILLLibSetCallback callbackToken)
    {
        // Login state is checked in login, so these callbacks are dropped if a token already
        // exists.
        getInstance().login(callback, callbackEmail, callbackFriends, callbackProfile, callbackToken);
    }

    public static void LLFacebookGetCurrentUserEmail(final ILLLibSetCallback callback)
    {
    }

    public static void LLFacebookGetCurrentUserProfile(final ILLLibSetCallback callback)
    {
    }

    public static void LLFacebookGetCurrentUserFriends(final ILLLibSetCallback callback)
    {
    }

    public static void LLFacebookLogout(final ILLLibSetCallback callback)
    {
        // See logout for when the callback is answered.
        getInstance().logout(callback);
    }

    public static boolean LLFacebookIsLogin()
    {
        // Reflects the SDK's current token, so it also reports logins restored by the SDK without
        // a login call here.
        return getInstance().isLogin();
    }

    public static void LLFacebookGetCurrentUserToken(final ILLLibSetCallback callback)
    {
        getInstance().getCurrentUserToken(callback);
    }

    public static void LLFacebookLogEvent(String eventName, double valueToSum, int numParameters, String[] params, String[] values)
    {
        // The logger must exist, so this only logs after LLFacebookInit.
        getInstance().logEvent(eventName, valueToSum, numParameters, params, values);
    }

    public static void LLFacebookLogEventWithEmptyValue(String eventName, int numParameters, String[] params, String[] values)
    {
        // Uses the overload without valueToSum.
        getInstance().logEvent(eventName, numParameters, params, values);
    }

    public static void LLFacebookLogPurchase(double valueToSum, String currencyCode, int numParameters, String[] params, String[] values)
    {
        // The currency code is checked only when the logger exists, so before LLFacebookInit a bad
        // code raises nothing.
        getInstance().logPurchase(valueToSum, currencyCode, params, values);
    }
}
