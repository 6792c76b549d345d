/*
 * Fetches one placement's promo config by HTTP GET in the background and delivers it on the main
 * thread. doInBackground builds the query URL from its three string arguments and rejects any
 * status other than 200. It then parses the body with Gson into LLServerPromoConfig. onPostExecute
 * hands that object to the listener, or null on every failure.
 */
package com.beldavel.LLPromoFetchManager;

import android.os.AsyncTask;

import com.beldavel.LLActivity.util.LLCustomDebug;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the promo server for the config of one placement; run with (url, placement, version).
 * Hands the parsed config, or null on any failure, to its listener on the main thread.
 */
public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig> {

    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig serverPromoConfig);
    }

    /**
     * Optional; if it is never set, the result is discarded.
     */
    private ICompleteListener completeListener;

    public LLPromoConfigRequestTask setCompleteListener(ICompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    @Override
    protected LLServerPromoConfig doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Placement and version are URL-encoded as UTF-8, but the base URL is used as given.
            // For example, placement "a b" and version "3" become "?placement=a+b&version=3".
            // Fewer than three arguments throw here and end in the catch below with null.
            URL url = new URL(params[0] + "?placement=" + URLEncoder.encode(params[1], "UTF-8") + "&version=" + URLEncoder.encode(params[2], "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // Five seconds to connect and four seconds to read, in milliseconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(4000);
            // getResponseCode is called again in the log line; it returns the code already
            // received rather than repeating the request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Promo config request failed. Response code: " + connection.getResponseCode());
                return(null);
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // Gson returns null for an empty body, and that reaches the listener the same way
                // as a failure.
                return(new Gson().fromJson(reader, LLServerPromoConfig.class));
            }
        } catch (Exception e) {
            LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Promo config request failed: " + e);
            return(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig serverPromoConfig) {
        if (completeListener != null) {
            completeListener.onComplete(serverPromoConfig);
        }
    }
}
