/*
 * Keeps the fiscal settings (enabled flag, cash register code, credentials, address, warning
 * message and a locality) in a SharedPreferences file per company. getSP resolves the current
 * company's file on every call. When no company is selected, each getter returns its default
 * (false, null or "localhost") and each setter stores nothing. Writes use apply(), so they reach
 * memory at once and disk later. The locality is stored as a JSON string.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import android.content.Context;
import android.content.SharedPreferences;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.company.CompanyId;

import org.json.JSONException;
import org.json.JSONObject;

public class SkFiscalSettingsStorage {

    /**
     * The file name is this prefix plus the company id, so switching company switches to a
     * separate set of settings.
     */
    private static final String PREFS_NAME_BY_COMPANY = "SkFiscal_";

    private static final String FISCAL_ENABLED = "fiscalEnabled";
    private static final String CASH_REGISTER_CODE = "cashRegisterCode";
    private static final String USERNAME = "userName";
    private static final String PASSWORD = "password";
    private static final String IP_ADDRESS = "ipAddress";

    private static final String WARNING_MESSAGE = "warningMessage";

    private static final String LOCALITY = "locality";

    /**
     * Returns null when no company id is set; every accessor checks for this before reading or
     * writing.
     */
    private static SharedPreferences getSP() {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId == null) {
            return null;
        }
        String company = companyId.getId().toString();

        return PosApplication.get().getAppContext().getSharedPreferences(PREFS_NAME_BY_COMPANY + company, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        SharedPreferences sp = getSP();
        if (sp == null) {
            return false;
        }
        return sp.getBoolean(FISCAL_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putBoolean(FISCAL_ENABLED, enabled);
        editor.apply();
    }

    public static String getCashRegisterCode() {
        if (getSP() == null) {
            return null;
        }
        return getSP().getString(CASH_REGISTER_CODE, null);
    }

    public static void setCashRegisterCode(String cashRegisterCode) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(CASH_REGISTER_CODE, cashRegisterCode);
        editor.apply();
    }

    public static String getUsername() {
        if (getSP() == null) {
            return null;
        }
        return getSP().getString(USERNAME, null);
    }

    public static void setUsername(String username) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(USERNAME, username);
        editor.apply();
    }

    public static String getPassword() {
        if (getSP() == null) {
            return null;
        }
        return getSP().getString(PASSWORD, null);
    }

    public static void setPassword(String password) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    /**
     * "localhost" is returned both when no company is selected and when no address was ever
     * stored.
     */
    public static String getIPAddress() {
        if (getSP() == null) {
            return "localhost";
        }
        return getSP().getString(IP_ADDRESS, "localhost");
    }

    public static void setIpAddress(String ipAddress) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(IP_ADDRESS, ipAddress);
        editor.apply();
    }

    public static void setWarningMessage(String message) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        editor.putString(WARNING_MESSAGE, message);
        editor.apply();
    }

    public static String getWarningMessage() {
        if (getSP() == null) {
            return null;
        }
        return getSP().getString(WARNING_MESSAGE, null);
    }

    /**
     * The locality is serialized to a JSON string; a JSONException is rethrown unchecked, so
     * nothing is stored and the caller gets the exception.
     */
    public static void setLocality(Locality locality) {
        if (getSP() == null) {
            return;
        }
        SharedPreferences.Editor editor = getSP().edit();
        try{
            String localityJSON = locality.toJson().toString();
            editor.putString(LOCALITY, localityJSON);
            editor.apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no company is selected or nothing is stored; stored text that cannot be
     * parsed raises an unchecked exception rather than returning null.
     */
    public static Locality getLocality() {
        SharedPreferences sp = getSP();
        if (sp == null) {
            return null;
        }
        String localityJSON = sp.getString(LOCALITY, null);
        if (localityJSON == null) {
            return null;
        }
        try {
            return Locality.fromJson(new JSONObject(localityJSON));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
