/*
 * Builds the figures for an X or Z shift report or for a calendar-period sales report. calculate
 * turns a ReportType into a start and end time, then asks the receipt storage for per-payment-type
 * totals and receipt counts. When the detected country is SwedenCountry it also asks for tax,
 * discount and grand totals. Cash movements are read per currency for the current shift code.
 * Everything is packed into one ReportData that ReportXZGenerator later prints, and week
 * boundaries come from startOfThisWeek, which depends on the company country's locale.
 */
package com.braredex.client.report;

import com.braredex.client.PosApplication;
import com.braredex.client.cash.CashRecord;
import com.braredex.client.cash.CashRecordStorage;
import com.braredex.client.cash.fragment.CashCalculator;
import com.braredex.client.connector.info.CashExchangeRate;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SwedenCountry;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.ShiftNumberGenerator;
import com.braredex.client.receipt.storage.ReceiptNumAndTotal;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.receipt.storage.TaxResult;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.user.UserId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.WeekFields;

public class ReportCalculator {

    /**
     * Moves back to the locale's first day of the week, or stays put if the date already is one.
     * With weeks starting on Monday, a Wednesday moves back two days and a Monday is returned
     * unchanged.
     */
    public static LocalDate startOfThisWeek(LocalDate localDate) {
        return localDate.with(TemporalAdjusters.previousOrSame(WeekFields.of(
                PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale()).getFirstDayOfWeek()));
    }

    /**
     * The two shift types cover the current user's session from last login; the other six are
     * calendar windows computed from the local clock.
     */
    public enum ReportType {
        shiftX,
        shiftZ,
        today,
        yesterday,
        thisWeek,
        lastWeek,
        thisMonth,
        lastMonth
    }

    /**
     * Reads the clock, settings and storage afresh on every call, so two calls a moment apart can
     * give different figures.
     */
    public static ReportData calculate(final ReportType reportType) {

        final SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        final LocalDateTime now = LocalDateTime.now();
        LocalDateTime start;
        LocalDateTime end;
        // Stays null except for the shift reports, and every storage query below receives it as
        // is.
        UserId userId = null;

        switch (reportType) {
            case shiftX:
            case shiftZ:
                // Shift reports run from this user's last login up to the moment of calculation,
                // so end equals the report's creation time.
                userId = settingsStorage.getUserId();
                start = settingsStorage.getLastLogin(userId);
                end = now;
                break;
            case today:
                // Calendar windows run from one midnight to a later one: for today, from midnight
                // this morning to midnight tonight.
                start = now.toLocalDate().atStartOfDay();
                end = now.toLocalDate().plusDays(1).atStartOfDay();
                break;
            case yesterday:
                start = now.toLocalDate().minusDays(1).atStartOfDay();
                end = now.toLocalDate().atStartOfDay();
                break;
            case thisWeek:
                // thisWeek starts at midnight on the locale's first weekday and spans exactly
                // seven days; lastWeek is the seven days ending where thisWeek starts.
                start = startOfThisWeek(now.toLocalDate()).atStartOfDay();
                end = start.plusWeeks(1);
                break;
            case lastWeek:
                end = startOfThisWeek(now.toLocalDate()).atStartOfDay();
                start = end.minusWeeks(1);
                break;
            case thisMonth:
                // For any day in a month, say the 17th, start is the 1st at midnight and end is
                // the 1st of the next month; lastMonth shifts both back one month.
                start = now.toLocalDate().atStartOfDay().withDayOfMonth(1);
                end = now.toLocalDate().atStartOfDay().withDayOfMonth(1).plusMonths(1);
                break;
            case lastMonth:
                start = now.toLocalDate().atStartOfDay().withDayOfMonth(1).minusMonths(1);
                end = now.toLocalDate().atStartOfDay().withDayOfMonth(1);
                break;
            // No enum value reaches here, but without this branch the compiler would not treat
            // start and end as definitely assigned.
            default:
                start = null;
                end = null;
                break;
        }
        // start can be null here only if getLastLogin returned null or the default branch ran; it
        // then falls back to one month before now, while end keeps what the switch set.
        if (start == null) {
            start = LocalDateTime.now().minusMonths(1);
        }
        final String userName = settingsStorage.getLastUserName();

        final ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        // Rows come from the payment types found in receipts of the past year, not just the report
        // window, so a type unused in the window still gets a row with its window total.
        final List<PaymentType> paymentTypes = PaymentType.sort(receiptStorage.getPaymentTypes(LocalDateTime.now().minusYears(1), LocalDateTime.now()));
        final List<ReportPaymentType> reportPaymentTypes = new ArrayList<>();
        for (PaymentType paymentType : paymentTypes) {
            reportPaymentTypes.add(new ReportPaymentType(paymentType, receiptStorage.getTotal(start, end, userId, paymentType)));
        }


        final BigDecimal total = receiptStorage.getTotal(start, end, userId, null);
        final int receiptsNum = receiptStorage.getReceiptsNum(start, end, userId, null, false, true);
        final int cancelled = receiptStorage.getCancelledNum(start, end, userId, null);
        // Deleted receipts are the difference between two counts that differ only in their fifth
        // argument: 12 with it true and 10 with it false give 2.
        final int deleted = receiptStorage.getReceiptsNum(start, end, userId, null, true, true) - receiptsNum;
        final int printed = receiptStorage.getPrintedNum(start, end, userId, null);

        // Cash figures are keyed by this shift code rather than by start and end, so calendar
        // reports still carry the current shift's cash data.
        final String shiftCode = ShiftNumberGenerator.getShiftCode();

        final CashRecordStorage cashRecordStorage = PosApplication.get().getDbStorage().getCashRecordStorage();
        final List<CashExchangeRate> cashExchangeRates = PosApplication.get().getSettingsStorage().getCompany().getCashExchangeRates();
        final List<CashCurrency> cashCurrencies = new ArrayList<>();
        // Counted across all currencies together, not per currency.
        int cashDrawerOpened = 0;
        // One CashCurrency per configured exchange rate, in the order the company lists them.
        for (CashExchangeRate cashExchangeRate : cashExchangeRates) {
            final BigDecimal totalCashRecord = cashRecordStorage.getTotal(settingsStorage.getCompanyId(), shiftCode,
                    cashExchangeRate.getCurrency());
            final List<CashRecord> cashRecords = cashRecordStorage.getCashRecords(settingsStorage.getCompanyId(), shiftCode,
                    cashExchangeRate.getCurrency());
            final List<CashChange> cashChangeList = new ArrayList<>();
            for (CashRecord cashRecord : cashRecords) {
                if (cashRecord.isCashDrawerOpened()) {
                    cashDrawerOpened++;
                }
                // Each record becomes a CashChange; zero amounts are kept here and are skipped
                // only when printing.
                cashChangeList.add(new CashChange(cashRecord.getAmount(), cashRecord.getNote(), cashRecord.getCurrency(), cashRecord.getDate()));
            }
            final BigDecimal totalCashInCurrency = CashCalculator.getTotalCashInCurrency(
                    PosApplication.get().getSettingsStorage().getCompanyId(), cashExchangeRate.getCurrency());

            cashCurrencies.add(new CashCurrency(cashExchangeRate.getCurrency(), totalCashRecord, cashChangeList, totalCashInCurrency));

        }

        String header = PosApplication.get().getSettingsStorage().getCompany().getSeller();

        ReportDataAdditional reportDataAdditional = null;

        // Outside SwedenCountry, reportDataAdditional stays null and the header is just the seller
        // name.
        if (CountryService.getInstance().findCountry() instanceof SwedenCountry) {
            final String taxNumber = PosApplication.get().getSettingsStorage().getCompany().getTaxNumber();

            if (taxNumber != null) {
                header += "\nTax id: " + taxNumber;
            }

            final List<TaxResult> taxResults = receiptStorage.getTaxes(start, end, userId);
            final BigDecimal soldItems = receiptStorage.getSoldItems(start, end, userId);
            final ReceiptNumAndTotal cancelledReceiptsTotal = receiptStorage.getSumReceiptsWithSign(start, end, userId,
                    true);
            final BigDecimal discounts = receiptStorage.getDiscounts(start, end, userId);
            final BigDecimal totalWithoutTax = receiptStorage.getTotalWithoutTax(start, end, userId);

            // Grand totals pass null for start, end and user instead of the report window; net is
            // the plain difference, so 1000 sold and 150 refunded give 850.
            BigDecimal grandTotal = receiptStorage.getSumReceiptsWithSign(null, null, null, false).getTotal();
            BigDecimal grandTotalRefund = receiptStorage.getSumReceiptsWithSign(null, null, null, true).getTotal();
            BigDecimal grandTotalNet = grandTotal.subtract(grandTotalRefund);

            reportDataAdditional = new ReportDataAdditional(taxResults, soldItems, cancelledReceiptsTotal, discounts,
                    totalWithoutTax, grandTotal, grandTotalRefund, grandTotalNet);
        }

        // The receipt code from settings is stored as the report's cash register code.
        return new ReportData(reportType, header, settingsStorage.getReceiptCode(), start, end, now, userName, reportPaymentTypes, total,
                receiptsNum, cancelled, deleted, printed, shiftCode, cashDrawerOpened, cashCurrencies, reportDataAdditional);

    }

}
