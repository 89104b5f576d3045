/*
 * Static helpers for the POS client. They cover opening the web office or any URL in a browser,
 * simple alert dialogs, Crashlytics and Analytics identity data, and elapsed-time formatting. They
 * also check whether any card payment path is available, register receivers, and run the follow-up
 * steps after a card payment succeeds or fails. Most helpers read or write the settings storage
 * and connector service obtained through PosApplication.get(), so that application object must be
 * ready before they are called. Office access first runs goToOffice, which asks for confirmation,
 * and then goToOfficePriv, which picks the URL by registration state and role.
 */
package com.braredex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.Edition;
import com.braredex.client.Init;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.comgate.cloud.ComgateCloudClient;
import com.braredex.client.conn.ConnectionFactory;
import com.braredex.client.connector.info.Role;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.gptom.GpTomClient;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;
import com.braredex.client.kiosk.KioskResultSender;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fragment.PrintReceiptUtil;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.remoteCashRegister.RemoteCashRegisterResultSender;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.settings.user.UserId;
import com.braredex.client.softpay.SoftPayClient;
import com.braredex.client.teya.TeyaClient;
import com.braredex.client.viva.VivaClient;
import com.braredex.client.websocket.DeviceMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.Normalizer;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

public class Util {

    /**
     * Web office routes; getUrl supplies the path segment that goToOfficePriv inserts after "/#/".
     */
    public enum Page {
        company,
        devices,
        overview,
        items,
        users,
        api,
        survey,
        premium,
        importExport("import-export"),
        remoteOrder("remote-order"),
        eetSettings("eet-settings");

        /**
         * Stays null for constants declared without an argument, in which case the constant name
         * is used as the path.
         */
        String url = null;

        Page() {

        }

        Page(String url) {
            this.url = url;
        }

        /**
         * Example: company returns "company", importExport returns "import-export".
         */
        public String getUrl() {
            if (url == null)
                return this.name();
            return url;
        }
    }


    public final static int BARCODE_BEEP_LEN = 150;
    public final static int BARCODE_SCANNER_TIMER = 300;

    /**
     * Open given URL in web browser
     *
     * @param context              Context
     * @param url                  Url
     * @param showUrlInErrorDialog if true then show URL in error dialog
     */
    public static void showUrl(Context context, String url, boolean showUrlInErrorDialog) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // Any failure to start the activity, such as no app handling ACTION_VIEW, is shown as
            // a long toast instead of propagating.
            context.startActivity(i);
        } catch (Exception e) {
            if (context != null) {
                // When showUrlInErrorDialog is false, an empty string takes the place of the URL
                // after the message.
                Toast.makeText(context, context.getResources().getText(R.string.cannot_open_internet_browser) + " " + (!showUrlInErrorDialog ? "": url), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void setDeviceMode(DeviceMode deviceMode) {
        // The mode is stored locally first and is kept even if the server update below fails.
        PosApplication.get().getSettingsStorage().setDeviceMode(deviceMode);
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        // Without an API key there is nothing to send the update with, so only the local setting
        // changes.
        if (apiKey != null) {
            // Both callbacks ignore the outcome, so the caller gets no notice of success or
            // failure.
            PosApplication.get().getConnectorService().updateDeviceMode(apiKey, deviceMode, () -> {
            }, (error) -> {
                // do nothing
            });
        }
    }

    /**
     * Return url to the office for open in WebView or in internet browser
     *
     * @return String
     */
    private static String getOfficeUrl() {
        // The office base URL is read from the current connection on each call, so later calls
        // pick up a changed connection.
        return ConnectionFactory.getConnection().getOffice();
    }


    /**
     * Go to the office
     *
     * @param activity Activity
     * @param page     Page
     */
    public static void goToOffice(FragmentActivity activity, final Page page) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // The office opens only through OK; dismissing the dialog does nothing.
        alertDialog.setPositiveButton(R.string.dialog_ok, (dialog, which) -> goToOfficePriv(activity, page));

        // Html.fromHtml renders the office URL and last user name in bold, with line breaks coming
        // from the br tags.
        Spanned spanned = Html.fromHtml(activity.getString(R.string.open_office) + "<br><br><b>" + getOfficeUrl() + "</b><br><br>" + activity.getString(R.string.open_office_username) + " <b>" + PosApplication.get().getSettingsStorage().getLastUserName() + "</b>");
        alertDialog.setMessage(spanned);

        alertDialog.create().show();
    }

    /**
     * Go to the office, priv method called from #goToOffice
     *
     * @param activity Activity
     * @param page     Page
     */
    private static void goToOfficePriv(FragmentActivity activity, final Page page) {
        if (activity != null) {
            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

            // A company that still needs registration is offered the credentials screen instead of
            // the office; choosing no simply closes the dialog.
            if (settingsStorage.getCompany().isRegRequired()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    navController.navigate(R.id.createCredentialsFragment, null);
                });
                alertDialog.setNegativeButton(R.string.dialog_no, (dialog, which) -> {

                });
                alertDialog.setMessage(R.string.office_account_required);
                alertDialog.show();
                return;
            }

            // Try singleUseUrl
            if (settingsStorage.getCompany().getRole() == Role.admin) {
                String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

                // Admins get a one-time login link: a temporary API key is requested and passed as
                // the ak query parameter. Example: page items gives "<office>/#/items?ak=<key>".
                PosApplication.get().getConnectorService().generateTemporalApiKey(apiKey, (tempApiKey) -> {
                    String url = getOfficeUrl() + "/#/" + page.getUrl() + "?ak=" + tempApiKey;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(i);
                    } catch (Exception e) {
                        // Need to be in UI Thread
                        showErrorDialog(activity, activity.getResources().getText(R.string.cannot_open_internet_browser) + " " + getOfficeUrl());
                    }
                }, (error) -> {
                    // If the temporary key cannot be created, this falls back to the login page
                    // with the company user name prefilled. The name stays empty when none is set,
                    // giving "userName=" with no value.
                    String username = "";
                    if (settingsStorage.getCompany().getUserName() != null) {
                        try {
                            // URLEncoder turns spaces into '+', which is then replaced by %20, so
                            // "a b" becomes "a%20b".
                            username = URLEncoder.encode(settingsStorage.getCompany().getUserName(), "UTF-8").replaceAll("\\+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            // will not occur
                        }
                    }

                    String url = getOfficeUrl() + "/#/login?userName=" + username;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    try {
                        activity.startActivity(i);
                    } catch (Exception e) {
                        // Need to be in UI Thread
                        showErrorDialog(activity, activity.getResources().getText(R.string.cannot_open_internet_browser) + " " + getOfficeUrl());
                    }
                });
            } else {
                // Non-admin roles go to the plain login page, with no key or user name.
                String url = getOfficeUrl() + "/#/login";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(i);
                } catch (Exception e) {
                    // Need to be in UI Thread
                    showErrorDialog(activity, activity.getResources().getText(R.string.cannot_open_internet_browser) + " " + getOfficeUrl());
                }
            }
        }
    }

    /**
     * Show error dialog with given message
     *
     * @param activity Activity
     * @param message  Message
     */
    public static void showErrorDialog(FragmentActivity activity, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        // The single OK button only dismisses the dialog.
        alertDialog.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
            // noop
        });
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    /**
     * Set Firebase log data
     *
     * @param userId    Logged user id
     * @param companyId Company id
     * @param deviceId  Device id (if specified)
     */
    public static void prepareFirebaseLogData(UserId userId, CompanyId companyId, DeviceId deviceId) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Exceptions thrown by the toString calls or by Crashlytics are recorded rather than
        // passed to the caller.
        try {
            // Each value is set only when it is non-null, so a null argument skips that
            // Crashlytics field.
            if (userId != null) {
                crashlytics.setUserId(userId.toString());
            }

            if (companyId != null) {
                crashlytics.setCustomKey("companyId", companyId.toString());
            }
            if (deviceId != null) {
                crashlytics.setCustomKey("deviceId", deviceId.toString());
            }
        } catch (Exception e) {
            // just in case of
            crashlytics.recordException(e);
        }
    }

    /**
     * Set Firebase log data from the stored settings
     */
    public static void prepareFirebaseLogData() {
        // The three ids are read from settings; any failure while reading or setting them is
        // recorded in Crashlytics instead of thrown.
        try {
            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

            prepareFirebaseLogData(settingsStorage.getUserId(), settingsStorage.getCompanyId(), settingsStorage.getDeviceId());
        } catch (Exception e) {
            // just in case of
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    /**
     * Log exception
     *
     * @param context Context
     * @param message Message
     * @param ex      Exception
     */
    public static void logException(Context context, String message, Exception ex) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Refreshes the user, company and device fields first, so the recorded entry carries the
        // current identity.
        prepareFirebaseLogData();

        crashlytics.log(message);
        // ex may be null: then only the message goes to Crashlytics, and Log.e receives a null
        // throwable.
        if (ex != null) {
            crashlytics.recordException(ex);
        }

        // The message is also written to Logcat at error level under the tag "conn".
        Log.e("conn", message, ex);
    }

    /**
     * Strip accents.
     *
     * @param str String to strip
     * @return Stripped string
     */
    public static String stripAccents(String str) {
        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // deletes those marks; for example, "é" becomes "e". Characters without a decomposition
        // stay unchanged.
        return Normalizer.normalize(str, Normalizer.Form.NFD).
                replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Return the question price string, with the currency symbol on the same side as in formatted amounts
     *
     * @param settingsStorage Settings Storage
     * @return String
     */
    public static String generateQuestionPrice(SettingsStorage settingsStorage) {
        // Zero is formatted in the display currency only to find out which side of the amount the
        // symbol goes on.
        String priceStr = DisplayCurrencyFormat.formatAmount(BigDecimal.ZERO);
        // A leading non-digit means the symbol is a prefix, giving "<symbol> ?"; a leading digit
        // or an empty result gives "? <symbol>".
        if (!priceStr.isEmpty() && !Character.isDigit(priceStr.charAt(0))) {
            return settingsStorage.getCompany().getCurrencySymbol() + " ?";
        } else {
            return "? " + settingsStorage.getCompany().getCurrencySymbol();
        }
    }

    public static String formatTime(long timeStampMillis) {
        // Measures the time elapsed since the timestamp, not the clock time at that timestamp.
        long seconds = (System.currentTimeMillis() - timeStampMillis) / 1000;
        // Only 0 up to just under 8 hours (28800 s) is shown; future or older timestamps give an
        // empty string. Example: 3725 s elapsed gives "01:02:05", and 3600 s gives "01:00".
        if (seconds < 60 * 60 * 8 && seconds >= 0) { // 8 hours
            return LocalTime.ofSecondOfDay(seconds).toString();
        } else {
            return "";
        }
    }

    public static String formatTimeHHMM(long timeStampMillis) {

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
        long seconds = (System.currentTimeMillis() - timeStampMillis) / 1000;
        if (seconds < 60 * 60 * 8 && seconds >= 0) { // 8 hours
            // Uses the same 8-hour window as formatTime, but seconds are dropped: 3725 s elapsed
            // gives "01:02".
            return LocalTime.ofSecondOfDay(seconds).format(dtf);
        } else {
            return "";
        }
    }

    public static void sendFirebaseUserId(Context context) {
        try {
            UserId userId = PosApplication.get().getSettingsStorage().getUserId();
            // Nothing is sent until a user id is stored.
            if (userId == null) {
                return;
            }

            if (context != null) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // The Analytics user id uses userId.getId(), while Crashlytics receives
                // userId.toString().
                mFirebaseAnalytics.setUserId(userId.getId().toString());

                // send also GA AppInstance ID
                mFirebaseAnalytics.getAppInstanceId().addOnSuccessListener((gaAppInstanceId) -> {
                    // The instance id arrives asynchronously and is forwarded with the API key
                    // read when the callback fires. This callback runs after the method has
                    // returned, so the surrounding try does not cover it.
                    if (gaAppInstanceId != null) {
                        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                        PosApplication.get().getConnectorService().setGaAppInstanceId(apiKey, gaAppInstanceId);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("firebase", "Cannot send to Firebase", e);
        }
    }

    /**
     * Check if Card Terminal is connected.
     *
     * @param context Context
     * @return true if Card Terminal is connected.
     */
    public static boolean isCardTerminalConnected(Context context) {
        // Each payment path is checked in turn and the method returns true at the first match, so
        // later clients are not queried. Editions matched here count as connected whatever the
        // state of any client.
        if (Edition.getEdition() == Edition.MYPOS) {
            return true; // myPOS
        }

        // These two editions count only when isSunmiPaymentInstalled is set; otherwise the checks
        // go on.
        if ((Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) && PosApplication.get().getSettingsStorage().isSunmiPaymentInstalled()) {
            return true;
        }

        if (Edition.getEdition() == Edition.COMGATE) {
            return true; // Comgate
        }

        if (Edition.getEdition() == Edition.TEYA) {
            return true;
        }

        if (GpTomClient.getInstance().isAuthorized()) {
            return true; // GP TOM
        }

        if (GpTomAppSwitchClient.getInstance().isEnabled()) {
            return true; // GP TOM
        }

        if (VivaClient.isEnabled()) {
            return true; // VIVA
        }

        if (SoftPayClient.isEnabled()) {
            return true;
        }

        if (ComgateCloudClient.isEnabled()) {
            return true; // Comgate Cloud
        }

        if (Edition.getEdition() == Edition.SUMUPSDK) {
            return true;
        }

        if (TeyaClient.isEnabled()) {
            return true;
        }

        if (PosApplication.get().getSettingsStorage().isSunmiExternalServer()) {
            return true;
        }

        // When nothing above matched, the result rests on whether the client obtained with this
        // context is authorized.
        return PosApplication.get().getSumUpClient(context).isAuthorized();
    }

    /**
     * Register BroadcastReceiver for the given action, with the RECEIVER_EXPORTED flag on API level 26 and above.
     *
     * @param context Context
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String intentFilter) {
        // A null context makes this a no-op.
        if (context != null) {
            // From API 26 the overload with a flag is used, marking the receiver as exported so it
            // can receive broadcasts from other apps; older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(receiver, new IntentFilter(intentFilter), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(intentFilter));
            }
        }
    }

    /**
     * Unregister BroadcastReceiver if context is not null.
     *
     * @param context  Context
     * @param receiver BroadcastReceiver
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null) {
            // The platform throws IllegalArgumentException when unregistering a receiver that is
            // not registered, and it is not caught here.
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * After successfully paid card transaction update paymentType in a receipt in the local db.
     * Send receipt to the server, so we won't have to call update payment type api.
     *
     * @param context Context
     * @param receipt Receipt
     */
    public static void afterSuccessfulCardTransactionUpdatePayment(Context context, Receipt receipt) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        // The payment type is rewritten and validated only if it is not already CARD; the refresh
        // broadcast and the send job run in both cases.
        if (receipt.getPaymentType() != PaymentType.CARD) {
            ReceiptUtil.setPaymentTypeAndValidate(context, receipt.getReceiptId(), PaymentType.CARD);
        }
        receiptStorage.sendRefreshReceiptsBroadcast();
        // Runs after the local update, so the queued ReceiptSender work sees the CARD payment
        // type.
        ReceiptSender.enqueueWork(context);
    }

    /**
     * After successful CREDIT CARD transaction.
     * - open cash drawer (if needed) and print receipt (if auto-print is on).
     * - send result to kiosk screen
     *
     * @param context   Context
     * @param receiptId ReceiptId
     * @param isSale    true for sale
     */
    public static void afterSuccessfulCardTransaction(Context context, ReceiptId receiptId, boolean isSale) {
        PrintStorage printStorage = PrintStorage.getInstance(context);

        // The drawer opens only for the cashCard setting and not for any other open type.
        if (printStorage.getOpenDrawer() == CashDrawerOpenType.cashCard) {
            GeneralPrint.getInstance(context).openDrawer();
        }
        // Printing is skipped unless auto-print is on.
        if (printStorage.isAutoPrint()) {
            PrintReceiptUtil.print(context, receiptId, isSale, null);
        }


        // Only kiosk mode notifies the kiosk sender, while the remote cash register sender below
        // is notified in every mode.
        if (PosApplication.get().getSettingsStorage().getDeviceMode() == DeviceMode.kiosk) {
            // send to the websocket
            KioskResultSender.getInstance().afterSuccess(receiptId);
        }

        RemoteCashRegisterResultSender.getInstance().afterSuccess(receiptId);
    }

    /**
     * After failed card transaction send restore back to MainScreen on the kiosk
     *
     * @param receiptId ReceiptId
     */
    public static void afterFailCardTransaction(ReceiptId receiptId) {
        // Mirrors afterSuccessfulCardTransaction: the kiosk is notified only in kiosk mode and the
        // remote cash register always, both with an empty error text.
        if (PosApplication.get().getSettingsStorage().getDeviceMode() == DeviceMode.kiosk) {
            // restore to MainFragment
            KioskResultSender.getInstance().afterError(receiptId, "");
        }
        RemoteCashRegisterResultSender.getInstance().afterError(receiptId, "");
    }

    /**
     * @return First install time or null.
     */
    public static LocalDateTime getInstallDateTime(Context context) {
        try {
            PackageManager p = context.getPackageManager();
            // Converts the first install time in epoch milliseconds to a local date-time in the
            // device's current zone, so the result shifts if that zone changes.
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(p.getPackageInfo(context.getPackageName(), 0).firstInstallTime), ZoneId.systemDefault());
        } catch (PackageManager.NameNotFoundException e) {
            // Returned when the package manager cannot find this app's own package name.
            return null;
        }
    }

    /**
     * Show dialog with message and call runnable when the OK button is clicked.
     *
     * @param message  Message
     * @param callback Runnable.
     */
    public static void showDialog(Context context, String message, Runnable callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
            // A null callback is allowed, in which case OK only closes the dialog.
            if (callback != null) {
                callback.run();
            }
        });
        alertDialog.show();
    }

    /**
     * Disable device (show deactivated device message, then clean auth and go to login)
     *
     * @param activity FragmentActivity
     */
    public static void disableDevice(FragmentActivity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Order of steps: Init.finish runs, the stored auth is cleared, listeners are told
                // the company changed, and then navigation is reset.
                Init.finish(activity);
                PosApplication.get().getSettingsStorage().cleanAuth(true);
                PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();

                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                // Pops the current screen, then pushes the welcome and login screens, so going
                // back from login lands on welcome.
                navController.popBackStack();
                navController.navigate(R.id.firstWelcome);
                navController.navigate(R.id.loginFragment);
            }
        });
        alertDialog.setMessage("This device is deactivated");

        // The dialog cannot be closed by back or by an outside touch, so OK, which logs the device
        // out, is the only way out.
        alertDialog.setCancelable(false);

        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
