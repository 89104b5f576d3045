/*
 * Finds the successful payment among a receipt's card transactions and stores the tip setting in
 * shared preferences kept separately for each company.
 */
package com.braredex.client.sumupsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.braredex.client.PosApplication;
import com.braredex.client.sumup.storage.CardTransaction;

import java.util.List;

import org.json.JSONException;

public class SumUpSdkUtil {

    private static final String PREFS_NAME_BY_COMPANY = "SumupSDKStorage_";

    private static final String TIP = "tip";


    /**
     * Returns the first transaction whose status equals SUCCESSFUL and whose stored JSON also says
     * success. An empty list gives null, and the first JSON parse failure stops the search and
     * returns null, even if a later entry would match.
     */
    public static CardTransaction getSuccessPayment(List<CardTransaction> transactions) {
        for (CardTransaction cardTransaction : transactions) {
            if (cardTransaction.getStatus() != null && cardTransaction.getStatus().equals(SumUpSdkInterface.SUCCESSFUL)) {
                try {
                    SumUpSdkTransaction sumUpSdkTransaction = SumUpSdkTransaction.deserialize(cardTransaction.getJsonData());
                    if (sumUpSdkTransaction.isSuccess()) {
                        return cardTransaction;
                    }
                } catch (JSONException e) {
                    break;
                }
            }
        }
        return null;
    }

    private static SharedPreferences getSP(Context context) {
        // The file name appends the current company id to the prefix, so each company keeps its
        // own tip setting.
        return context.getSharedPreferences(PREFS_NAME_BY_COMPANY + PosApplication.get().getSettingsStorage().getCompanyId().getId().toString(), Context.MODE_PRIVATE);
    }

    public static boolean isTip(Context context) {
        // Defaults to false when nothing was stored for the company.
        return getSP(context).getBoolean(TIP, false);
    }

    public static void setTip(Context context, boolean value) {
        SharedPreferences prefs = getSP(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(TIP, value);
        editor.apply();
    }

}
