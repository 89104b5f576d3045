/*
 * Static helpers for taking card payments through the SumUp app. They convert SumUp timestamps to
 * local time, pick the successful transaction from a list and check whether the SumUp app is
 * installed. When it is not, they send the user to its store page.
 */
package com.braredex.client.sumup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.braredex.Util;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.SumUpTransactionStatus;

import java.text.ParseException;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;

public class SumUpUtil {
    private static String SUMPUP_APP="com.kaching.merchant";
    /**
     * Parses an ISO-8601 string with an offset, converts it to an instant and then to a local
     * date-time in the device's default zone, so the offset is folded into the local clock time.
     */
    public static LocalDateTime parseJsonDateWithTimeZone(String date) throws ParseException {
        OffsetDateTime d = OffsetDateTime.parse(date);
        Instant instant = d.toInstant();
        LocalDateTime ret =  instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
        return ret;
    }

    /**
     * Returns the first transaction whose status maps to SUCCESS, in list order, or null for an
     * empty list or one with no success.
     */
    public static CardTransaction getSuccessPayment(List<CardTransaction> transactions) {
        for (CardTransaction ct: transactions) {
            SumUpTransactionStatus status = SumUpTransactionStatus.fromSumUpApiValue(ct.getStatus());
            if (status == SumUpTransactionStatus.SUCCESS){
                return ct;
            }
        }
        return null;
    }

    public static boolean isAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // absence is detected here.
            pm.getPackageInfo(SUMPUP_APP,PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void installSumUp(Context context) {
        try {
            // The market URI needs a store app to handle it; without one ActivityNotFoundException
            // falls through to the web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SUMPUP_APP)));
        } catch (ActivityNotFoundException anfe) {
            Util.showUrl(context,"https://play.google.com/store/apps/details?id=" + SUMPUP_APP, false );
        }
    }


}
