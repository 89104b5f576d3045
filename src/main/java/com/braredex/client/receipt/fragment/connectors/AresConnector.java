/*
 * Looks up a Czech company by its eight-character IČO through the public ARES REST service and
 * returns a printable multi-line block. The block holds the name, an optional address, an "IČ:"
 * line and an optional "DIČ:" line. Any failure gives null instead of an exception. The call
 * blocks on the network, so it must not run on the main thread.
 */
package com.braredex.client.receipt.fragment.connectors;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AresConnector {
    public static String getCompany(String ico) {
        // Only the length is checked, not the digits: "1234567" returns null at once.
        if (ico.length() != 8) {
            return null;
        }

        try {
            URL url = new URL("https://ares.gov.cz/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/"
                    + ico);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(4000);
            // Connecting and reading each allow 4 seconds, so a lookup can block for about 8
            // seconds.
            con.setReadTimeout(4000);

            // HttpURLConnection throws here on error statuses such as 404, and the outer catch
            // turns that into null.
            try (InputStream in = con.getInputStream()) {
                StringBuilder output = new StringBuilder();

                try (Reader inr = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    int ch;
                    while ((ch = inr.read()) != -1) {
                        output.append((char) ch);
                    }
                }

                JSONObject jsonObject = new JSONObject(output.toString());
                // The name and ico fields are required, and a missing one throws into the catch.
                // The address and dic fields fall back to empty text.
                String name = jsonObject.getString("obchodniJmeno");
                String address = jsonObject.has("sidlo")
                        ? jsonObject.getJSONObject("sidlo").getString("textovaAdresa")
                        : "";
                String dic = jsonObject.has("dic") ? jsonObject.getString("dic") : "";
                String ic = jsonObject.getString("ico");

                if (ic.isEmpty()) {
                    return null;
                }

                StringBuilder companyInfo = new StringBuilder();
                companyInfo.append(name);
                if (!address.isEmpty()) {
                    companyInfo.append("\n").append(address);
                }
                // For example, a name, an address, "IČ:12345678" and "DIČ:CZ12345678" give four
                // lines.
                companyInfo.append("\nIČ:").append(ic);
                if (!dic.isEmpty()) {
                    companyInfo.append("\nDIČ:").append(dic);
                }

                return companyInfo.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
