/*
 * Lays out a ReportData as printable Paper. It prints a header with register, user and creation
 * time, then the queried window, a title, one total per payment type and the receipt counts. After
 * that come optional SwedenCountry tax figures, cash movements for shift reports, a shift note
 * and, for Z reports, the shift code. Labels come from Android string resources and pass through
 * format, which adds a colon and space before the value appended on the same line. Amounts use the
 * detected country's formatting, while cash amounts use CashUtil with each currency.
 */
package com.braredex.client.report;

import android.content.Context;

import com.braredex.client.R;
import com.braredex.client.country.CountryInterface;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SwedenCountry;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.generator.ReceiptGenerator;
import com.braredex.client.receipt.storage.TaxResult;

import java.math.BigDecimal;

public class ReportXZGenerator {

    /**
     * Same report without the shift note section.
     */
    public static Paper generateReport(Context context, ReportData reportData) {
        return generateReport(context, reportData, null);
    }

    public static Paper generateReport(Context context, ReportData reportData, String shiftNote) {
        final Paper paper = Paper.create();

        // Labels are resolved once up front; format turns a label such as "User" into "User: ".
        final String strCashRegister = format(context.getResources().getString(R.string.report_data_cash_register));
        final String strUser = format(context.getResources().getString(R.string.report_data_user));
        final String strCreated = format(context.getResources().getString(R.string.report_data_created));
        final String strFrom = format(context.getResources().getString(R.string.report_data_from));
        final String strTo = format(context.getResources().getString(R.string.report_data_to));
        final String strTotal = format(context.getResources().getString(R.string.report_data_total));
        final String strReceipts = format(context.getResources().getString(R.string.report_data_receipts));
        final String strPrinted = format(context.getResources().getString(R.string.report_data_printed));
        final String strCancelled = format(context.getResources().getString(R.string.report_data_cancelled));
        final String strDeleted = format(context.getResources().getString(R.string.report_data_deleted));
        final String strNote = format(context.getResources().getString(R.string.report_data_note));
        final String strCashDrawerOpened = format(context.getResources().getString(R.string.report_data_cash_drawer_opened));
        final String strCashChange = format(context.getResources().getString(R.string.report_data_cash_change));
        final String strCashRecordTotal = format(context.getResources().getString(R.string.cash_record_current));

        // Stays empty if a ReportType has no case below, which leaves a blank title line.
        String title = "";
        switch (reportData.getReportType()) {
            case shiftX:
                title = context.getResources().getString(R.string.report_data_title_reportx);
                break;
            case shiftZ:
                title = context.getResources().getString(R.string.report_data_title_reportz);
                break;
            case today:
                title = context.getResources().getString(R.string.report_data_title_today);
                break;
            case yesterday:
                title = context.getResources().getString(R.string.report_data_title_yesterday);
                break;
            case thisWeek:
                title = context.getResources().getString(R.string.report_data_title_this_week);
                break;
            case lastWeek:
                title = context.getResources().getString(R.string.report_data_title_last_week);
                break;
            case thisMonth:
                title = context.getResources().getString(R.string.report_data_title_this_month);
                break;
            case lastMonth:
                title = context.getResources().getString(R.string.report_data_title_last_month);
                break;
        }

        // Only shift reports print the cash drawer count and the per-currency cash section.
        final boolean isReportShift = reportData.getReportType() == ReportCalculator.ReportType.shiftZ
                || reportData.getReportType() == ReportCalculator.ReportType.shiftX;

        final CountryInterface country = CountryService.getInstance().findCountry();

        paper.appendSeparator();

        // The header is printed as is, so the tax id line added by the calculator keeps its own
        // line.
        paper.append(new TextCommand(reportData.getHeader(), false, FontSize.NORMAL)).appendEol().appendEol();
        paper.append(new TextCommand(strCashRegister, true, FontSize.NORMAL)).appendText(reportData.getCashRegisterCode()).appendEol();
        paper.append(new TextCommand(strUser, true, FontSize.NORMAL)).appendText(reportData.getUserName()).appendEol();
        paper.append(new TextCommand(strCreated, true, FontSize.NORMAL)).appendText(ReceiptGenerator.formatDate(reportData.getDate())).appendEol();

        paper.appendSeparator();

        paper.append(new TextCommand(strFrom, true, FontSize.NORMAL)).appendText(ReceiptGenerator.formatDate(reportData.getStart())).appendEol();
        paper.append(new TextCommand(strTo, true, FontSize.NORMAL)).appendText(ReceiptGenerator.formatDate(reportData.getEnd())).appendEol();

        paper.appendSeparator();

        paper.append(new TextCommand(title, false, FontSize.S2)).appendEol();

        paper.appendSeparator();

        // Each payment-type row is followed by a separator, and its label comes from the type's
        // own report resource id.
        for (ReportPaymentType reportPaymentType : reportData.getPaymentTypes()) {
            String paymentType = format(context.getResources().getString(reportPaymentType.getPaymentType().getReportResourceId()));
            paper.append(new TextCommand(paymentType, true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportPaymentType.getTotal())).appendEol();
            paper.appendSeparator();
        }

        paper.append(new TextCommand(strTotal, true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportData.getTotal())).appendEol();

        paper.appendSeparator();

        paper.append(new TextCommand(strReceipts, true, FontSize.NORMAL)).appendText(Integer.toString(reportData.getReceiptNum())).appendEol();
        paper.append(new TextCommand(strPrinted, true, FontSize.NORMAL)).appendText(Integer.toString(reportData.getPrinted())).appendEol();
        paper.append(new TextCommand(strCancelled, true, FontSize.NORMAL)).appendText(Integer.toString(reportData.getCancelled())).appendEol();
        paper.append(new TextCommand(strDeleted, true, FontSize.NORMAL)).appendText(Integer.toString(reportData.getDeleted())).appendEol();

        // The country is checked again at print time; if it matches but the report carries no
        // additional data, only the closing separator is printed.
        if (CountryService.getInstance().findCountry() instanceof SwedenCountry) {
            ReportDataAdditional reportDataAdditional = reportData.getReportDataAdditional();
            if (reportDataAdditional != null) {
                // The tax percent is stored as a fraction and multiplied by 100 for display, so
                // 0.25 prints as 25%.
                BigDecimal _100 = new BigDecimal("100");
                for (TaxResult taxResult : reportDataAdditional.getTaxes()) {
                    paper.append(new TextCommand(format(context.getResources().getString(R.string.report_vat)
                            + " " + country.formatPrintNumber(_100.multiply(taxResult.getTaxPercent())) + "%"), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(taxResult.getTotal())).appendEol();
                }
                paper.append(new TextCommand(format(context.getResources().getString(R.string.report_cancelled_receipts_total)), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getCancelledReceipts().getTotal())).appendEol();
                paper.append(new TextCommand(format(context.getResources().getString(R.string.report_discounts_total)), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getDiscounts())).appendEol();
                paper.append(new TextCommand(format(context.getResources().getString(R.string.report_no_tax_total)), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getTotalWithoutTax())).appendEol();
                paper.append(new TextCommand(format(context.getResources().getString(R.string.report_sold_items)), true, FontSize.NORMAL)).appendText(country.formatPrintNumber(reportDataAdditional.getSoldItems())).appendEol();

                paper.appendText("\n");

                // These three labels are literal English, not string resources.
                paper.append(new TextCommand(format("Grand total"), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getGrandTotal())).appendEol();
                paper.append(new TextCommand(format("Grand total refund"), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getGrandTotalRefund())).appendEol();
                paper.append(new TextCommand(format("Grand total net"), true, FontSize.NORMAL)).appendText(country.formatPrintAmount(reportDataAdditional.getGrandTotalNet())).appendEol();
            }

            paper.appendSeparator();
        }

        if (isReportShift) {
            // Counted across all currencies, so it is printed once rather than once per currency.
            paper.append(new TextCommand(strCashDrawerOpened, true, FontSize.NORMAL)).appendText(Integer.toString(reportData.getCashDrawerOpened())).appendEol();
        }

        paper.appendSeparator();

        if (isReportShift) {
            // For each currency this prints the cash-change amount, then one line per non-zero
            // movement with its time, amount and optional note. It then prints the current cash
            // total when one is present.
            for (CashCurrency cashCurrency : reportData.getCashCurrencies()) {
                paper.append(new TextCommand(strCashChange, true, FontSize.NORMAL)).appendText(CashUtil.formatAmount(cashCurrency.getCashChange(), cashCurrency.getCurrency())).appendEol();
                for (CashChange cashChange : cashCurrency.getCashChangeList()) {
                    // compareTo is used rather than equals, so both 0 and 0.00 count as zero and
                    // are skipped.
                    if (cashChange.getCashChange().compareTo(BigDecimal.ZERO) != 0) {
                        paper.appendText(PrintFormat.formatTime(cashChange.getDateTime().toLocalTime()));
                        paper.appendText(" " + CashUtil.formatAmount(cashChange.getCashChange(), cashCurrency.getCurrency())
                                + (cashChange.getNote() != null && !cashChange.getNote().isEmpty() ? " " + cashChange.getNote() : ""));
                        paper.appendEol();
                    }
                }
                paper.appendSeparator();
                if (cashCurrency.getCashRecordTotal() != null) {
                    paper.append(new TextCommand(strCashRecordTotal, true, FontSize.NORMAL)).appendText(
                            CashUtil.formatAmount(cashCurrency.getCashRecordTotal(), cashCurrency.getCurrency())).appendEol();
                    paper.appendSeparator();
                }
            }
        }

        // A null or empty note skips this section, and the two-argument overload always passes
        // null.
        if (shiftNote != null && !shiftNote.isEmpty()) {
            paper.append(new TextCommand(strNote, true, FontSize.NORMAL)).appendText(shiftNote).appendEol();
            paper.appendSeparator();
        }

        // Only Z reports print the shift code, under a literal label.
        if (reportData.getReportType() == ReportCalculator.ReportType.shiftZ) {
            paper.append(new TextCommand("Z-Report ID: ", true, FontSize.NORMAL)).appendText(reportData.getShiftCode()).appendEol();
            paper.appendSeparator();
        }

        // Footer text, followed by two bare newlines as the last content on the paper.
        paper.appendText("www.shopvendor.example");

        paper.appendText("\n");
        paper.appendText("\n");

        return paper;
    }

    /**
     * Appends a colon and a space; it does not trim or localise the label.
     */
    private static String format(String str) {
        return str + ": ";
    }

}
