/*
 * Sends one HTTP request and returns the reply as a JSONObject, or null on any failure. A non-null
 * data string is written as a POST body, otherwise a GET is made, and an optional token supplies
 * the Authorization header. Every failure path, whether network error, a status other than 200 or
 * a body that is not a JSON object, is reported through logError and ends in null. Callers
 * therefore cannot tell failure kinds apart.
 */
package com.braredex.client.sumup.auth;

import android.content.Context;

import com.braredex.client.PosApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    public static JSONObject sendSimple(String urlAddress, String data, Token token, Context context) {
        try {
            URL url = new URL(urlAddress);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // A body turns the request into a POST; the bytes are written as UTF-8 before the
            // response code is read.
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.flush();
                os.close();

            } else {
                connection.setRequestMethod("GET");

            }
            if (token != null) {
                // Header value is the token type, a space, then the token, e.g. type Bearer gives
                // "Bearer <token>".
                connection.setRequestProperty("Authorization", token.getType() + " " + token.getToken());
            }
            int code = connection.getResponseCode();

            StringBuffer response = new StringBuffer();
            // Only 200 counts as success; any other code, including other 2xx codes, goes to the
            // error branch.
            if (code == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String output;
                    // readLine strips line breaks, so a multi-line body is joined into one string
                    // before parsing.
                    while ((output = br.readLine()) != null) {

                        response.append(output);
                    }
                } finally {
                    br.close();
                }
                try {
                    // The body must be a single JSON object; a JSON array or plain text throws
                    // JSONException and yields null.
                    JSONObject json = new JSONObject(response.toString());
                    return json;

                } catch (JSONException e) {
                    // request data is not logged, it carries credentials
                    logError("Invalid response " + e.getMessage() + " Response "+response.toString(),e,context);
                    return null;
                }
            } else {
                // getErrorStream is null when the server sent no error body. The input stream is
                // then tried, and an IOException from it reaches the outer catch.
                InputStream err = connection.getErrorStream();
                if (err == null) {
                    err = connection.getInputStream();
                }
                if (err != null) {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(err));
                        String output;
                        while ((output = br.readLine()) != null) {
                            response.append(output);
                        }
                        br.close();
                    } catch (Exception e) {
                        // A read failure is appended to the logged text rather than aborting, so
                        // the status code is still reported.
                        response.append("Cannot read response " + e.getMessage());
                    }

                }
                logError("Invalid response code " + code + " Response: " + response.toString(), null, context);
                return null;
            }

        } catch (IOException e) {
            // Network and I/O failures land here.
            logError("Cannot send request " + e.getMessage(), e, context);
            return null;
        }
    }

    /**
     * Builds the report text as the exception message followed by a space and the message. For
     * example, exception "timeout" with message "Cannot send request" gives "timeout Cannot send
     * request", and with no exception a leading space remains. It is sent under the "sumup" tag
     * with the API key from settings.
     */
    private static void logError(String message, Exception e, Context context) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        String detailMessage = "";
        if (e != null && e.getMessage() != null) {
            detailMessage += e.getMessage();
        }
        if (message != null) {
            detailMessage += " " + message;
        }
        PosApplication.get().getConnectorService().logError(apiKey, "sumup", detailMessage, e);

    }
}
