/*
 * A mutable set of request settings that HttpTask reads directly from the public fields; only the
 * URL is fixed at construction.
 */
package com.beldavel.LLActivity.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What HttpTask sends: a POST when a body is set, else a GET.
 */
public class HttpRequest
{
    public final String url;
    /**
     * Starts as an empty map. setHeaders replaces the map itself and may set it to null, which
     * HttpTask then skips.
     */
    public Map<String, String> headers = new HashMap<String, String>();
    public byte[] postBody;
    public String contentType;
    /**
     * Both timeouts are in milliseconds and go straight to HttpURLConnection, where the default 0
     * means no timeout.
     */
    public int connectTimeout;
    public int readTimeout;

    public HttpRequest(String url)
    {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }

    public void setPostBody(byte[] postBody)
    {
        this.postBody = postBody;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }
}
