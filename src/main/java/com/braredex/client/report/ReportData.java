/*
 * Immutable snapshot of one report, filled once by ReportCalculator.calculate and read by
 * ReportXZGenerator when printing. The constructor stores every argument as given, including the
 * lists, so whoever still holds those lists can change what the report shows.
 */
package com.braredex.client.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public class ReportData implements Serializable {

    private final ReportCalculator.ReportType reportType;

    /**
     * Seller name, with a tax id line appended when the country is SwedenCountry.
     */
    private final String header;

    /**
     * Filled from the settings' receipt code.
     */
    private final String cashRegisterCode;

    /**
     * Start and end bound the queried window; for shift reports end equals date.
     */
    private final LocalDateTime start;

    private final LocalDateTime end;

    /**
     * Moment the report was computed; it is printed as the creation time.
     */
    private final LocalDateTime date;

    private final String userName;

    private final List<ReportPaymentType> paymentTypes;

    private final BigDecimal total;

    private final int receiptNum;
    private final int cancelled;
    /**
     * Derived by subtracting one receipt count from another, not read directly.
     */
    private final int deleted;
    private final int printed;

    /**
     * Printed as the Z-report ID on shiftZ reports only.
     */
    private final String shiftCode;

    /**
     * Sum over the cash records of every currency for the shift.
     */
    private final int cashDrawerOpened;

    private final List<CashCurrency> cashCurrencies;

    /**
     * Null unless the country was SwedenCountry when the report was calculated.
     */
    private final ReportDataAdditional reportDataAdditional;

    public ReportData(ReportCalculator.ReportType reportType, String header, String cashRegisterCode, LocalDateTime start,
                      LocalDateTime end, LocalDateTime date, String userName, List<ReportPaymentType> paymentTypes,
                      BigDecimal total, int receiptNum, int cancelled, int deleted, int printed, String shiftCode,
                      int cashDrawerOpened, List<CashCurrency> cashCurrencies, ReportDataAdditional reportDataAdditional) {
        this.reportType = reportType;
        this.header = header;
        this.cashRegisterCode = cashRegisterCode;
        this.start = start;
        this.end = end;
        this.date = date;
        this.userName = userName;
        this.paymentTypes = paymentTypes;
        this.total = total;
        this.receiptNum = receiptNum;
        this.cancelled = cancelled;
        this.deleted = deleted;
        this.printed = printed;
        this.shiftCode = shiftCode;
        this.cashDrawerOpened = cashDrawerOpened;
        this.cashCurrencies = cashCurrencies;
        this.reportDataAdditional = reportDataAdditional;
    }

    public ReportCalculator.ReportType getReportType() {
        return reportType;
    }

    public String getCashRegisterCode() {
        return cashRegisterCode;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getUserName() {
        return userName;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public int getReceiptNum() {
        return receiptNum;
    }

    public int getCancelled() {
        return cancelled;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getPrinted() {
        return printed;
    }

    public String getShiftCode() {
        return shiftCode;
    }

    public int getCashDrawerOpened() {
        return cashDrawerOpened;
    }

    public List<CashCurrency> getCashCurrencies() {
        return cashCurrencies;
    }

    public String getHeader() {
        return header;
    }

    public ReportDataAdditional getReportDataAdditional() {
        return reportDataAdditional;
    }

    public List<ReportPaymentType> getPaymentTypes() {
        return paymentTypes;
    }


}
