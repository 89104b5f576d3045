/*
 * Lets the user request a spreadsheet report, produced by the connector service, for a chosen date
 * range. Eight radio buttons each set a from date and a to date, where to is the exclusive end one
 * period after from. updateRange shows the range, and testPremium enables or disables the report
 * button based on the company's premium type. When registration is required, the report button
 * sends the user to create credentials. Otherwise it calls createReport with both dates at start
 * of day and shows a progress bar while waiting.
 */
package com.braredex.client.report;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.PremiumType;
import com.braredex.client.settings.SettingsStorage;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public class ExcelReportFragment extends Fragment {

    RadioButton radioButtonToday;
    RadioButton radioButtonThisWeek;
    RadioButton radioButtonThisMonth;
    RadioButton radioButtonThisYear;
    RadioButton radioButtonYesterday;
    RadioButton radioButtonLastWeek;
    RadioButton radioButtonLastMonth;
    RadioButton radioButtonLastYear;
    TextView reportRange;
    TextView premiumInfo;
    Button buttonReport;

    /**
     * Start of the selected range. to is one day, week, month or year later and is sent as an
     * exclusive end at start of day.
     */
    LocalDate from;
    LocalDate to;

    public ExcelReportFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_excel_report, container, false);

        radioButtonToday = view.findViewById(R.id.radioButtonToday);
        radioButtonToday.setOnClickListener(this::onRadioChange);
        radioButtonThisWeek = view.findViewById(R.id.radioButtonThisWeek);
        radioButtonThisWeek.setOnClickListener(this::onRadioChange);
        radioButtonThisMonth = view.findViewById(R.id.radioButtonThisMonth);
        radioButtonThisMonth.setOnClickListener(this::onRadioChange);
        radioButtonThisYear = view.findViewById(R.id.radioButtonThisYear);
        radioButtonThisYear.setOnClickListener(this::onRadioChange);
        radioButtonYesterday = view.findViewById(R.id.radioButtonYesterday);
        radioButtonYesterday.setOnClickListener(this::onRadioChange);
        radioButtonLastWeek = view.findViewById(R.id.radioButtonLastWeek);
        radioButtonLastWeek.setOnClickListener(this::onRadioChange);
        radioButtonLastMonth = view.findViewById(R.id.radioButtonLastMonth);
        radioButtonLastMonth.setOnClickListener(this::onRadioChange);
        radioButtonLastYear = view.findViewById(R.id.radioButtonLastYear);
        radioButtonLastYear.setOnClickListener(this::onRadioChange);
        reportRange = view.findViewById(R.id.reportRange);
        premiumInfo = view.findViewById(R.id.premiumInfo);

        // Shows the company email, or empty text when none is set.
        TextView reportEmail = view.findViewById(R.id.reportEmail);

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        String email = settingsStorage.getCompany().getEmail();

        if (email != null) {
            reportEmail.setText(email);
        } else {
            reportEmail.setText("");
        }

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // Hidden until a report request is running.
        progressBar.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();

        buttonReport = view.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener((v) -> {
            // When registration is required the request is never sent. Yes navigates to the
            // credentials screen, and no only closes the dialog.
            if (settingsStorage.getCompany().isRegRequired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                    // enter credentials
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    navController.navigate(R.id.createCredentialsFragment, null);
                });
                builder.setNegativeButton(R.string.dialog_no, (dialog, id) -> {
                    // cancel
                });
                builder.setMessage(R.string.report_email_required);
                builder.show();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // Disabled while the request runs so it cannot be sent twice. Both callbacks
                // enable it again and hide the progress bar.
                buttonReport.setEnabled(false);

                String apiKey = settingsStorage.getApiKey();
                // Both ends use start of day, so for Today on day N the request covers day N 00:00
                // up to day N+1 00:00.
                LocalDateTime from = this.from.atStartOfDay();
                LocalDateTime to = this.to.atStartOfDay();
                // Captured at click time. The toasts are skipped if the fragment had no context at
                // that moment.
                Context context = getContext();
                PosApplication.get().getConnectorService().createReport(apiKey, from, to, () -> {
                    progressBar.setVisibility(View.GONE);
                    buttonReport.setEnabled(true);
                    if (context != null) {
                        Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                    }
                }, (error) -> {
                    buttonReport.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    if (context != null) {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // The initial range is set only after every view is bound, because testPremium and
        // updateRange use buttonReport, premiumInfo and reportRange.
        this.from = LocalDate.now();
        this.to = from.plusDays(1);
        radioButtonToday.setChecked(true);
        testPremium(false);
        updateRange();

        return view;
    }

    private void updateRange() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        String range;
        range =  settingsStorage.format(from) + " - " +
                settingsStorage.format(to);
        reportRange.setText(range);
    }

    /**
     * Unchecks all eight buttons so that onRadioChange can leave exactly one checked, however the
     * layout groups them.
     */
    private void resetCheck() {
        radioButtonToday.setChecked(false);
        radioButtonThisWeek.setChecked(false);
        radioButtonThisMonth.setChecked(false);
        radioButtonThisYear.setChecked(false);
        radioButtonYesterday.setChecked(false);
        radioButtonLastWeek.setChecked(false);
        radioButtonLastMonth.setChecked(false);
        radioButtonLastYear.setChecked(false);
    }

    private void onRadioChange(View view) {
        resetCheck();
        if (view == radioButtonToday) {
            from = LocalDate.now();
            to = from.plusDays(1);
            radioButtonToday.setChecked(true);
            testPremium(false);
        }
        if (view == radioButtonThisWeek) {
            // The week starts at ReportCalculator.startOfThisWeek for today and its end is one
            // week later.
            from = ReportCalculator.startOfThisWeek(LocalDate.now());
            to = from.plusWeeks(1);
            radioButtonThisWeek.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonThisMonth) {
            // Example: on day 20 of a month, from becomes day 1 of that month and to becomes day 1
            // of the next month.
            from = LocalDate.now().withDayOfMonth(1);
            to = from.plusMonths(1);
            radioButtonThisMonth.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonThisYear) {
            from = LocalDate.now().withDayOfYear(1);
            to = from.plusYears(1);
            radioButtonThisYear.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonYesterday) {
            from = LocalDate.now().minusDays(1);
            to = from.plusDays(1);
            radioButtonYesterday.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonLastWeek) {
            from = ReportCalculator.startOfThisWeek(LocalDate.now()).minusWeeks(1);
            to = from.plusWeeks(1);
            radioButtonLastWeek.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonLastMonth) {
            // The month is subtracted before moving to day 1. On the 31st, minusMonths(1) lands on
            // the last valid day of the previous month, and withDayOfMonth(1) then gives its first
            // day.
            from = LocalDate.now().minusMonths(1).withDayOfMonth(1);
            to = from.plusMonths(1);
            radioButtonLastMonth.setChecked(true);
            testPremium(true);
        }
        if (view == radioButtonLastYear) {
            // Day 1 of this year minus one year gives day 1 of the previous year, so to ends at
            // day 1 of this year.
            from = LocalDate.now().withDayOfYear(1).minusYears(1);
            to = from.plusYears(1);
            radioButtonLastYear.setChecked(true);
            testPremium(true);
        }
        // Runs after whichever branch matched, so the label always matches from and to.
        updateRange();
    }

    /**
     * With test true, a company that needs no registration and has no premium type gets a disabled
     * button and a visible premium note. Every other case enables the button, including Today,
     * which passes false. Companies that require registration keep the button enabled so a click
     * can send them to create credentials.
     */
    private void testPremium(boolean test) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        if (test && !company.isRegRequired() && company.getPremiumType() == PremiumType.none) {
            buttonReport.setEnabled(false);
            premiumInfo.setVisibility(View.VISIBLE);
        } else {
            buttonReport.setEnabled(true);
            premiumInfo.setVisibility(View.GONE);
        }
    }
}
