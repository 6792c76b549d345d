/*
 * Runs one HTTP exchange off the main thread with AsyncTask and hands the outcome to a listener on
 * the main thread. doInBackground builds the connection from the HttpRequest fields and writes a
 * body only when one is set. It reads the whole response into memory and records the status in
 * _responseCode. onPostExecute then reports that code together with the body text. Any exception
 * leaves the code at FAILURE_CODE and yields an empty body.
 */
package com.beldavel.LLActivity.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends one HttpRequest and reports the response code and body to its listener on the main
 * thread. A request that fails before any response reports FAILURE_CODE and an empty body.
 */
public class HttpTask extends AsyncTask<HttpRequest, Void, String>
{
    public static final int FAILURE_CODE = -1;

    public interface OnCompleteListener
    {
        void onComplete(int responseCode, String body);
    }

    private OnCompleteListener _listener;
    /**
     * Overwritten only after the response has been fully read, so an exception while reading the
     * body still reports FAILURE_CODE even though the server answered.
     */
    private int _responseCode = FAILURE_CODE;

    /**
     * Returns this so the listener can be set in the same expression that calls execute.
     */
    public HttpTask setCompleteListener(OnCompleteListener listener)
    {
        _listener = listener;
        return this;
    }

    @Override
    protected String doInBackground(HttpRequest... requests)
    {
        // Only the first request is sent; any further arguments are ignored.
        HttpRequest request = requests[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            if (request.headers != null)
            {
                for (Map.Entry<String, String> header : request.headers.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.contentType != null)
            {
                // Set after the custom headers, so it replaces any Content-Type given in the
                // headers map.
                connection.setRequestProperty("Content-Type", request.contentType);
            }
            // A non-null body, even an empty array, makes the request a POST; otherwise the
            // connection's default GET is used.
            if (request.postBody != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                output.write(request.postBody);
                output.close();
            }
            int responseCode = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, because getInputStream throws
            // for them. For example, a 404 reads the error stream, and a null error stream leaves
            // the body empty.
            InputStream input = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null)
            {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; )
                {
                    body.write(buffer, 0, read);
                }
                input.close();
            }
            _responseCode = responseCode;
            // The bytes are decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        }
        catch (Exception e)
        {
            LLCustomDebug.logDebug("HttpTask", "Request to " + request.url + " failed: " + e);
            return "";
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body)
    {
        // With no listener, the result is simply dropped.
        if (_listener != null)
        {
            _listener.onComplete(_responseCode, body);
        }
    }
}
