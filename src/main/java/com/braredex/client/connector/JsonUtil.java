/*
 * Null-aware readers for org.json objects that return null, or an empty string, for absent or
 * JSON-null keys instead of throwing.
 */
package com.braredex.client.connector;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        // isNull is also true for an absent key, so a missing key and a JSON null both give null.
        if (jsonObject.isNull(key)) {
            return null;
        } else {
            return jsonObject.getString(key);
        }
    }

    public static String getStringNotNull(JSONObject jsonObject, String key) throws JSONException {
        String result =  getString(jsonObject, key);
        return (result != null) ? result : "";
    }

    public static BigDecimal getBDIfExists(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            // Parsing the trimmed text accepts numbers and numeric strings alike, so " 12.50 "
            // gives 12.50; non-numeric text throws NumberFormatException.
            return new BigDecimal(jsonObject.get(key).toString().trim());
        } else {
            return null;
        }
    }

    public static boolean isExist(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    public static Integer getIntegerIfExists(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            // getInt throws JSONException when the value is present but not numeric.
            return jsonObject.getInt(key);
        } else {
            return null;
        }
    }
}
