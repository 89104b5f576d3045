/*
 * Stores the GpTom token, terminal ID, API key and two flags in a SharedPreferences file per
 * company, reached through one shared instance. Every getter and setter opens that file again
 * through getSP. The values read and written therefore belong to whichever company the settings
 * storage holds at the moment of the call.
 */
package com.braredex.client.gptom;

import android.content.Context;
import android.content.SharedPreferences;

import com.braredex.client.PosApplication;

public class GpTomSettings {
    private static final String PREFS_NAME_BY_COMPANY = "GpTomStorage_";
    private static final String TOKEN = "token";
    private static final String TID = "tid";
    private static final String API_KEY_STOR = "api_key";
    private static final String TIP = "tip";
    private static final String ENABLED_APP_SWITCH = "appSwitch";

    private static final GpTomSettings instance = new GpTomSettings();

    public static GpTomSettings getInstance() {
        return instance;
    }

    public void removeToken() {
        SharedPreferences.Editor editor = getSP().edit();
        editor.remove(TOKEN);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getToken right afterwards already sees the change.
        editor.apply();
    }

    public void setToken(String value) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(TOKEN, value);
        editor.apply();
    }

    public String getToken() {
        SharedPreferences prefs = getSP();

        // Returns null when no token was ever stored or after removeToken; getTID and getApiKey
        // behave the same for their keys.
        String token = prefs.getString(TOKEN, null);
        return token;
    }

    public void setTID(String tid) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(TID, tid);
        editor.apply();
    }

    public String getTID() {
        SharedPreferences prefs = getSP();

        String tid = prefs.getString(TID, null);
        return tid;
    }

    public void setApiKey(String value) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(API_KEY_STOR, value);
        editor.apply();
    }

    public String getApiKey() {
        SharedPreferences prefs = getSP();

        String apiKey = prefs.getString(API_KEY_STOR, null);
        return apiKey;
    }

    public boolean isTip() {
        SharedPreferences prefs = getSP();

        // Defaults to false when never set, as does isAppSwitchEnabled.
        return prefs.getBoolean(TIP, false);
    }

    public void setTip(boolean tip) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(TIP, tip);
        editor.apply();
    }

    public boolean isAppSwitchEnabled() {
        SharedPreferences prefs = getSP();

        return prefs.getBoolean(ENABLED_APP_SWITCH, false);
    }

    public void setAppSwitchEnabled(boolean appSwitchEnabled) {
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(ENABLED_APP_SWITCH, appSwitchEnabled);
        editor.apply();
    }

    private SharedPreferences getSP() {
        // The file name is the prefix followed by the string form of the company ID, so an ID
        // whose string form is 42 uses the file GpTomStorage_42.
        String name = PosApplication.get().getSettingsStorage().getCompanyId().getId().toString();
        name = PREFS_NAME_BY_COMPANY + name;
        // MODE_PRIVATE limits the file to this app.
        return PosApplication.get().getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
