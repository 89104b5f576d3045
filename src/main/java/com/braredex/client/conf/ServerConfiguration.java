/*
 * Singleton that fetches ServerConf from the server and caches it as JSON, using one
 * SharedPreferences file per company. init sends an asynchronous request through the connector
 * service whenever an API key exists. Its success callback serializes the result, commits it, and
 * then records which company was loaded. getServerConf reads the stored JSON back at any time and
 * falls back to an empty ServerConf.
 */
package com.braredex.client.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.company.CompanyId;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfiguration {

    private static final String PREFS_NAME_BY_COMPANY = "ConfigurationStorage_";
    private static final String KEY = "conf";

    private static final ServerConfiguration instance = new ServerConfiguration();

    /**
     * init and initCompanyId change only after a successful commit. If a request fails or no
     * company is set, the next init call fetches again.
     */
    private boolean init = false;
    private String initCompanyId = null;

    public static ServerConfiguration getInstance() {
        return instance;
    }

    public void init() {
        final String companyIdString = getCompanyIdString();
        // A fetch is started when nothing is loaded yet or the company has changed since the last
        // load. TextUtils.equals treats two nulls as equal.
        if (!init || !TextUtils.equals(companyIdString, initCompanyId)) {
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            if (apiKey != null) {
                PosApplication.get().getConnectorService().getServerConfiguration(apiKey, serverConf -> {
                    try {
                        String serialized = serverConf.serialize().toString();
                        // getSP is called again inside the callback. It returns null when no
                        // company is set, and then nothing is saved and init stays false.
                        SharedPreferences sp = getSP();
                        if (sp != null) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(KEY, serialized);
                            editor.commit();
                            initCompanyId = companyIdString;
                            init = true;
                        }
                    } catch (JSONException e) {
                        /* no-op */
                    }
                }, throwable -> { /* no-op */ });
            }
        }
    }

    public ServerConf getServerConf() {
        SharedPreferences sp = getSP();
        if (sp != null) {
            String serverConf = sp.getString(KEY, null);
            if (serverConf != null) {
                try {
                    return ServerConf.deserialize(new JSONObject(serverConf));
                } catch (JSONException e) {
                    /* no-op */
                }
            }
        }
        // Fallback when nothing is stored or the JSON fails to parse. It has all fields null and
        // webSocket false, so callers never receive null.
        return new ServerConf(null, null, null, null, false, null, null, null, null, null, null);
    }

    /**
     * The preference file name is the prefix followed by the company id, which keeps one file per
     * company.
     */
    private SharedPreferences getSP() {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId != null) {
            String companyIdString = companyId.getId().toString();
            Context context = PosApplication.get().getAppContext();
            return context.getSharedPreferences(PREFS_NAME_BY_COMPANY + companyIdString, Context.MODE_PRIVATE);
        }
        return null;
    }

    private String getCompanyIdString() {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        return companyId != null ? companyId.getId().toString() : null;
    }

}
