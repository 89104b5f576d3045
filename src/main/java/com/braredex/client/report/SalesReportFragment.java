package com.braredex.client.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;

/**
 * Offer various reports related to sales, revenue.
 * <p>
 * Based on the selection (shift, today, yesterday, week, month) the fragment generates a report,
 * allows printing and sharing it, and navigates to the cash record and export screens.
 * Which options are shown depends on the rights of the logged in user.
 */
public class SalesReportFragment extends Fragment {

    /**
     * These buttons are kept mutually exclusive in code by resetRadio and onRadioChange, so at
     * most one is checked at a time.
     */
    RadioButton radioButtonShift;
    RadioButton radioButtonToday;
    RadioButton radioButtonYesterday;
    RadioButton radioButtonThisWeek;
    RadioButton radioButtonLastWeek;
    RadioButton radioButtonThisMonth;
    RadioButton radioButtonLastMonth;
    TextView reportText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sales_report, container, false);

        radioButtonShift = view.findViewById(R.id.radioButtonShift);
        radioButtonToday = view.findViewById(R.id.radioButtonToday);
        radioButtonYesterday = view.findViewById(R.id.radioButtonYesterday);
        radioButtonThisWeek = view.findViewById(R.id.radioButtonThisWeek);
        radioButtonLastWeek = view.findViewById(R.id.radioButtonLastWeek);
        radioButtonThisMonth = view.findViewById(R.id.radioButtonThisMonth);
        radioButtonLastMonth = view.findViewById(R.id.radioButtonLastMonth);

        // Every option shares one handler, which rebuilds the displayed report right after the
        // click.
        radioButtonShift.setOnClickListener(this::onRadioChange);
        radioButtonToday.setOnClickListener(this::onRadioChange);
        radioButtonYesterday.setOnClickListener(this::onRadioChange);
        radioButtonThisWeek.setOnClickListener(this::onRadioChange);
        radioButtonLastWeek.setOnClickListener(this::onRadioChange);
        radioButtonThisMonth.setOnClickListener(this::onRadioChange);
        radioButtonLastMonth.setOnClickListener(this::onRadioChange);

        reportText = view.findViewById(R.id.reportText);

        // set current user name
        TextView tv = (TextView) view.findViewById(R.id.userNameView);
        // The name comes from the stored company settings, not from the arguments bundle used for
        // the rights check below.
        tv.setText(PosApplication.get().getSettingsStorage().getCompany().getUserName());

        // Function Button for cashRecord
        Button btn = (Button) view.findViewById(R.id.cashRecordButton);
        btn.setOnClickListener(v -> {
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.cashRecordFragment);
        });

        // Function Button for calculation Export
        Button btnReport = (Button) view.findViewById(R.id.excelReport);
        btnReport.setOnClickListener(v -> {
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.reportFragment);
        });

        // Function Button for sharing Calculation
        btn = (Button) view.findViewById(R.id.shareReport);
        btn.setOnClickListener(v -> {
            // The report is recalculated at click time for the current selection, so the shared
            // text reflects the data at that moment rather than the text already on screen.
            Paper paper = ReportXZGenerator.generateReport(getContext(), ReportCalculator.calculate(getSelectedReportType()));
            StringBuilder sb = new StringBuilder();
            paper.generateText(sb, getContext());
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            shareIntent.setType("text/plain");
            // The chooser lets the user pick the target app; the report is sent as plain text.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_receipt_via)));
        });

        // Function Button for logout
        btn = (Button) view.findViewById(R.id.logout);
        btn.setOnClickListener(v -> {
            EndOfShiftHelper.endOfShift(getActivity());
        });

        // Function Button for printing report
        btn = (Button) view.findViewById(R.id.printReport);
        btn.setOnClickListener(v -> {
            // Printing also recalculates instead of reusing the displayed text, so print and share
            // can differ from the screen if the data changed meanwhile.
            Paper paper = ReportXZGenerator.generateReport(getContext(), ReportCalculator.calculate(getSelectedReportType()));
            GeneralPrint.getInstance(getContext()).print(paper);
        });

        // Preselect Selector
        this.resetRadio();
        radioButtonShift.setChecked(true);

        // show report
        this.showReport();

        // Display Control based on user credential
        if (!RightUtil.testRight(getArguments(), Right.allSales, Right.exportSales)) {
            radioButtonThisWeek.setVisibility(View.GONE);
            radioButtonLastWeek.setVisibility((View.GONE));
            radioButtonThisMonth.setVisibility((View.GONE));
            radioButtonLastMonth.setVisibility((View.GONE));
        }
        // The export screen button is checked against exportSales only.
        if (!RightUtil.testRight(Right.exportSales)) {
            btnReport.setVisibility((View.GONE));
        }

        return view;
    }

    /**
     * Display a report based on the previous selection
     */
    private void showReport() {
        Paper paper = ReportXZGenerator.generateReport(getContext(), ReportCalculator.calculate(getSelectedReportType()));
        StringBuilder sb = new StringBuilder();
        paper.generateText(sb, getContext());
        reportText.setText(sb.toString());
    }

    /**
     * Return the user's selection of report type (by day, week, month, etc..)
     */
    private ReportCalculator.ReportType getSelectedReportType() {
        // The first checked button wins. When none is checked, the shift report is the default.
        if (radioButtonToday.isChecked()) {
            return ReportCalculator.ReportType.today;
        } else if (radioButtonYesterday.isChecked()) {
            return ReportCalculator.ReportType.yesterday;
        } else if (radioButtonThisWeek.isChecked()) {
            return ReportCalculator.ReportType.thisWeek;
        } else if (radioButtonLastWeek.isChecked()) {
            return ReportCalculator.ReportType.lastWeek;
        } else if (radioButtonThisMonth.isChecked()) {
            return ReportCalculator.ReportType.thisMonth;
        } else if (radioButtonLastMonth.isChecked()) {
            return ReportCalculator.ReportType.lastMonth;
        } else {
            return ReportCalculator.ReportType.shiftX;
        }
    }

    /**
     * Unchecks every option. Callers should check one afterwards, otherwise getSelectedReportType
     * falls back to the shift report.
     */
    private void resetRadio() {
        radioButtonShift.setChecked(false);
        radioButtonToday.setChecked(false);
        radioButtonYesterday.setChecked(false);
        radioButtonThisWeek.setChecked(false);
        radioButtonLastWeek.setChecked(false);
        radioButtonThisMonth.setChecked(false);
        radioButtonLastMonth.setChecked(false);
    }

    /**
     * Callback when a radio button is selected:
     * <p>
     * First, reset state of others, then set the selected and display the report of the selected type
     * by invoking showReport()
     */
    private void onRadioChange(View view) {
        // Reset Radio Buttons all
        this.resetRadio();
        // Test which Radio Button was clicked and check it
        if (view == radioButtonShift) {
            radioButtonShift.setChecked(true);
        }
        if (view == radioButtonToday) {
            radioButtonToday.setChecked(true);
        }
        if (view == radioButtonYesterday) {
            radioButtonYesterday.setChecked(true);
        }
        if (view == radioButtonThisWeek) {
            radioButtonThisWeek.setChecked(true);
        }
        if (view == radioButtonLastWeek) {
            radioButtonLastWeek.setChecked(true);
        }
        if (view == radioButtonThisMonth) {
            radioButtonThisMonth.setChecked(true);
        }
        if (view == radioButtonLastMonth) {
            radioButtonLastMonth.setChecked(true);
        }

        // according to selected do update report in TextView
        showReport();
    }

}
