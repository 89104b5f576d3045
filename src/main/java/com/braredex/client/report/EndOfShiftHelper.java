/*
 * Drives the end of a shift from the UI. endOfShift checks that a user is signed in and blocks
 * with a toast while receipts remain unsynchronised. It asks for confirmation when fiscalisation
 * is active and some receipts are not fiscalised, and then showLogoutDialog collects a note. With
 * a company id, a Z report is built and the server logout runs. Only when the server accepts the
 * logout is local state cleared, a new shift number generated, navigation reset to login and the Z
 * report offered for printing or sharing.
 */
package com.braredex.client.report;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.Init;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.ShiftNumberGenerator;
import com.braredex.client.settings.SettingsStorage;

public class EndOfShiftHelper {
    public static void endOfShift(FragmentActivity activity) {
        // Nothing happens at all when the company has no user name set.
        if (PosApplication.get().getSettingsStorage().getCompany().getUserName() != null) {
            if (!ReceiptSender.isEverythingSend()) {
                Toast.makeText(activity, R.string.shift_not_all_synced, Toast.LENGTH_LONG).show();
            } else {
                // With fiscal mode none the count is forced to 0, so the not-fiscalised check is
                // skipped entirely.
                int r = (Fiscal.getFiscalMode()!= FiscalMode.none)?ReceiptSender.getNotFiscalizedCount():0;
                if (r > 0) {
                    // Example: with 2 unfiscalised receipts the message is built from 2 and the
                    // fiscal system suffix. Yes continues to the logout dialog, and cancel ends
                    // the flow.
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.shift_not_all_fiscalized, r, Fiscal.getFiscalSystemSuffix()))
                            .setPositiveButton(R.string.logout_close_yes, (dialog, which) -> {
                                showLogoutDialog(activity);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    showLogoutDialog(activity);
                }
            }
        }
    }

    private static void showLogoutDialog(FragmentActivity activity) {
        LogoutDialog logoutDialog = LogoutDialog.create();
        logoutDialog.setOnLogout((note) -> {
            if (PosApplication.get().getSettingsStorage().getCompanyId() != null) {
                // The Z report data and printable paper are built before the logout request, so
                // they describe the shift being closed, not whatever cleanAuth leaves behind.
                ReportData reportData = ReportCalculator.calculate(ReportCalculator.ReportType.shiftZ);
                Paper paper = ReportXZGenerator.generateReport(activity, reportData, note);

                SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
                // Read before logout and cleanAuth so that the new shift number is generated from
                // the receipt code held while still signed in.
                String receiptCode = settingsStorage.getReceiptCode();

                // The report's shift code and the user's note go with the logout request. The
                // success callback receives no data.
                PosApplication.get().getConnectorService().logout(settingsStorage.getApiKey(), note, reportData.getShiftCode(),
                        () -> {
                            // Runs only after the server accepts the logout. Auth, calculator
                            // input and the shift number are all reset before navigation changes.
                            Init.finish(activity);
                            settingsStorage.cleanAuth(true);
                            ViewModelProvider viewModelProvider = new ViewModelProvider(activity);
                            viewModelProvider.get(CalculatorModel.class).clear();
                            PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();
                            ShiftNumberGenerator.generateNewShiftNumber(receiptCode);
                            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                            // Popping the current destination and then pushing firstWelcome and
                            // loginFragment leaves login on top, with the welcome screen beneath
                            // it for back navigation.
                            navController.popBackStack();
                            navController.navigate(R.id.firstWelcome);
                            navController.navigate(R.id.loginFragment);
                            // Z report dialog
                            ZReportDialog dialog = ZReportDialog.create();
                            // Prints the paper built before logout, so it does not depend on any
                            // settings cleared afterwards.
                            dialog.setOnPrint(() -> {
                                GeneralPrint.getInstance(activity).print(paper);
                            });
                            dialog.setOnShare(() -> {
                                // Sharing renders the same paper to plain text and sends it
                                // through the system chooser.
                                StringBuilder sb = new StringBuilder();
                                paper.generateText(sb, activity);
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                sendIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share_receipt_via)));
                            });
                            dialog.show(activity);
                        },
                        (error) -> {
                            // On failure only a toast is shown. Nothing local is cleared, so the
                            // user stays signed in and can try again.
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        });
            } else {
                // Without a company id, no report is produced and no server call is made. The
                // local logout and navigation match the success path, except that the calculator
                // is not cleared and no new shift number is generated.
                Init.finish(activity);
                PosApplication.get().getSettingsStorage().cleanAuth(true);
                PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                navController.popBackStack();
                navController.navigate(R.id.firstWelcome);
                navController.navigate(R.id.loginFragment);
            }
        });

        logoutDialog.show(activity);
    }
}
