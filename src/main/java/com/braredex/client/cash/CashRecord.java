/*
 * Value object for one cash movement: its time, kind, amount and currency, a note, the user,
 * company and shift it belongs to, whether the cash drawer was opened, and its sync status. All
 * fields are final and set once in the constructor. CashRecordFactory builds new instances, and
 * CashRecordStorage writes them to database rows and rebuilds them from rows.
 */
package com.braredex.client.cash;

import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.UserId;

import java.math.BigDecimal;
import java.util.Currency;

import org.threeten.bp.LocalDateTime;

public class CashRecord {

    /**
     * Based on a random UUID when made by CashRecordFactory, and used as the primary key in
     * storage.
     */
    private final CashRecordId cashRecordId;
    /**
     * Local date-time with no zone. Storage converts it through the system default zone to epoch
     * milliseconds.
     */
    private final LocalDateTime date;
    private final CashRecordType cashRecordType;
    /**
     * Persisted as a REAL column through doubleValue, so it comes back with a double's precision.
     */
    private final BigDecimal amount;
    private final Currency currency;
    private final String note;
    private final UserId userId;
    private final CompanyId companyId;
    /**
     * CashRecordStorage filters both its record lists and its totals by this code.
     */
    private final String shiftCode;
    private final boolean cashDrawerOpened;
    /**
     * New records start as SYNC_REQUIRED, and storage lists ids by this status and updates it in
     * place.
     */
    private final SyncCreateStatus syncCreateStatus;

    public CashRecord(CashRecordId cashRecordId, LocalDateTime date, CashRecordType cashRecordType, BigDecimal amount,
                      Currency currency, String note, UserId userId, CompanyId companyId, String shiftCode, boolean cashDrawerOpened,
                      SyncCreateStatus syncCreateStatus) {
        this.cashRecordId = cashRecordId;
        this.date = date;
        this.cashRecordType = cashRecordType;
        this.amount = amount;
        this.currency = currency;
        this.note = note;
        this.userId = userId;
        this.companyId = companyId;
        this.shiftCode = shiftCode;
        this.cashDrawerOpened = cashDrawerOpened;
        this.syncCreateStatus = syncCreateStatus;
    }

    public CashRecordId getCashRecordId() {
        return cashRecordId;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public CashRecordType getCashRecordType() {
        return cashRecordType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getNote() {
        return note;
    }

    public UserId getUserId() {
        return userId;
    }

    public CompanyId getCompanyId() {
        return companyId;
    }

    public String getShiftCode() {
        return shiftCode;
    }

    public boolean isCashDrawerOpened() {
        return cashDrawerOpened;
    }

    public SyncCreateStatus getSyncCreateStatus() {
        return syncCreateStatus;
    }

    @Override
    public String toString() {
        return "CashRecord{" +
                "cashRecordId=" + cashRecordId +
                ", date=" + date +
                ", cashRecordType=" + cashRecordType +
                ", amount=" + amount +
                ", currency=" + currency +
                ", note='" + note + '\'' +
                ", userId=" + userId +
                ", companyId=" + companyId +
                ", shiftCode='" + shiftCode + '\'' +
                ", cashDrawerOpened=" + cashDrawerOpened +
                ", syncCreateStatus=" + syncCreateStatus +
                '}';
    }
}
