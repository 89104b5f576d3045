/*
 * Volley JSON request for POST calls that adds an API key header and the device language header to
 * each request. The factory methods turn off caching and set a retry policy with zero retries, so
 * each call makes one attempt bounded by the timeout.
 */
package com.braredex.client.connector;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    public static final String API_KEY = "X-Api-Key";
    private static final String DEFAULT_LANGUAGE = "Accept-language";
    private String apiKey = null;

    private HttpRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public static HttpRequest createPost(String apiKey, String url, int timeout, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        HttpRequest request = new HttpRequest(Request.Method.POST, url, jsonRequest, listener, errorListener);
        request.setApiKey(apiKey);
        request.setShouldCache(false);
        request.setShouldRetryServerErrors(true);
        // With zero retries, the timeout in milliseconds bounds the single attempt, and the
        // backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    public static HttpRequest createPost(String apiKey, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        // The default timeout is 50000 ms, which is 50 seconds.
        return createPost(apiKey, url, 50000, jsonRequest, listener, errorListener);
    }

    private void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builds a new map on each call, leaving out the key header when no key was set; the
        // language header is the default locale's language code, such as "en".
        Map<String, String> params = new HashMap<>();
        if (apiKey != null) {
            params.put(API_KEY, apiKey);
        }
        params.put(DEFAULT_LANGUAGE, Locale.getDefault().getLanguage());
        return params;
    }
}
