/*
 * Builds a new CashRecord from the caller's type, amount, note, drawer flag and currency. It fills
 * in the rest from application state: a random id, the current local time, the user and company
 * from settings storage, the current shift code, and SYNC_REQUIRED status.
 */
package com.braredex.client.cash;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.ShiftNumberGenerator;
import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.UserId;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

import org.threeten.bp.LocalDateTime;

public class CashRecordFactory {


    public static CashRecord createCashRecord(CashRecordType cashRecordType, BigDecimal amount,
                                              String note, boolean cashDrawerOpened, Currency currency) {
        // Settings are read on each call, so a changed user or company applies to the next record
        // created.
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        CashRecordId cashRecordId = CashRecordId.fromUUID(UUID.randomUUID());
        LocalDateTime date = LocalDateTime.now();
        UserId userId = settingsStorage.getUserId();
        CompanyId companyId = settingsStorage.getCompanyId();
        String shiftCode = ShiftNumberGenerator.getShiftCode();
        // Every new record starts as needing sync.
        SyncCreateStatus syncCreateStatus = SyncCreateStatus.SYNC_REQUIRED;
        CashRecord cashRecord = new CashRecord(cashRecordId, date, cashRecordType, amount, currency,
                note, userId, companyId, shiftCode, cashDrawerOpened, syncCreateStatus);
        return cashRecord;
    }

}
