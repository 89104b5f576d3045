/*
 * Computes how much cash the drawer should hold. It adds the total of cash-paid receipts to the
 * total of stored cash records, counting from the date of the company's first cash record up to
 * now. Both methods read storage through the PosApplication singleton and return null when the
 * company has no cash record at all. The first method works in the company currency and the second
 * in the currency it is given.
 */
package com.braredex.client.cash.fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.cash.CashRecord;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.storage.DbStorage;

import java.math.BigDecimal;
import java.util.Currency;

import org.threeten.bp.LocalDateTime;

public class CashCalculator {

    // calculate current money in cash since the first cash record
    public static BigDecimal getTotalCashInCompanyCurrency(CompanyId companyId) {
        DbStorage dbStorage = PosApplication.get().getDbStorage();
        // The earliest record's date opens the time window; when it is null, cash tracking has not
        // started and the caller gets null instead of zero.
        CashRecord closeRecord = dbStorage.getCashRecordStorage().findFirstRecord(companyId);

        if (closeRecord != null) {
            LocalDateTime from = closeRecord.getDate();
            LocalDateTime to = LocalDateTime.now();

            // Receipts are filtered by PaymentType.CASH with null in place of the third filter,
            // while the cash records are totalled in the currency taken from the company settings.
            BigDecimal receiptsSum = dbStorage.getReceiptStorage().getTotal(from, to,
                    null, PaymentType.CASH);
            BigDecimal cashRecordsSum = dbStorage.getCashRecordStorage().getTotal(
                    companyId, null, PosApplication.get().getSettingsStorage().getCompany().getCurrency());

            // Example: cash receipts of 120 plus records of +50 and -20 give 120 + 30 = 150.
            return receiptsSum.add(cashRecordsSum);
        }
        return null;
    }

    // calculate current money in cash since the first cash record
    // based on the currency
    public static BigDecimal getTotalCashInCurrency(CompanyId companyId, Currency currency) {
        DbStorage dbStorage = PosApplication.get().getDbStorage();
        CashRecord closeRecord = dbStorage.getCashRecordStorage().findFirstRecord(companyId);

        if (closeRecord != null) {
            LocalDateTime from = closeRecord.getDate();
            LocalDateTime to = LocalDateTime.now();

            // Here receipts are totalled by currency through getTotalCash rather than by payment
            // type, so the sum and the cash records share the caller's currency.
            BigDecimal receiptsSum = dbStorage.getReceiptStorage().getTotalCash(from, to,
                    null, currency);
            BigDecimal cashRecordsSum = dbStorage.getCashRecordStorage().getTotal(
                    companyId, null, currency);

            return receiptsSum.add(cashRecordsSum);
        }
        return null;
    }

}
