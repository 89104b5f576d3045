/*
 * Builds new receipts for the point of sale. Both full factories read company and register
 * settings, draw a code2 that the receipt store reports as free, recalculate item taxes through
 * the country service and sum the total before filling a Receipt. The prepared path leaves the
 * receipt unnumbered, with UNKNOWN payment and no fiscal status. The valid path may assign the
 * next register number and a fiscal status. Shorter overloads fill in the company currency and no
 * linked receipt, the valid one also cash payment; cancellation copies the original items negated,
 * re-links their parents and routes to one of the two paths.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.PosApplication;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.country.CountryService;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.settings.NumberingMode;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.LocalDateTime;

public class ReceiptFactory {

    private static final String EMPTY = "";

    /**
     * Creates a receipt that is not yet valid: validity prepared, payment UNKNOWN, number 0, an
     * empty formatted number and fiscal status none, so no register number is consumed. The caller
     * chooses the creation mode, and the receipt id is a fresh random UUID.
     */
    public static Receipt createPreparedReceipt(
            List<ReceiptItem> items,
            Currency currency,
            ReceiptId linkedReceiptId,
            String buyer,
            String note,
            String billName,
            Integer billNum,
            CustomerId customerId,
            BigDecimal discount,
            BillId billId,
            ReceiptCreationMode creationMode) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        ReceiptValidity validity = ReceiptValidity.prepared;
        PaymentType paymentType = PaymentType.UNKNOWN;

        com.braredex.client.connector.info.Company company = settingsStorage.getCompany();
        String cashRegisterCode = settingsStorage.getReceiptCode();

        // At most 101 draws happen, because the post-decrement test passes for count 100 down to
        // 0; if every candidate is taken, the loop ends with code2 still null.
        int count = 100;
        String code2 = null;
        while (code2 == null && count-- >= 0) {
            code2 = com.braredex.client.receipt.model.UniqueCode.generateUniqueCode();
            // A taken code is reset to null so that the loop condition asks for another draw.
            if (!receiptStorage.isCode2Available(code2)) {
                code2 = null;
            }
        }
        // Running out of attempts aborts creation with an unchecked exception instead of returning
        // a receipt whose code2 is already in use.
        if (code2 == null) {
            throw new RuntimeException("Cannot generate unique CODE2");
        }

        int number = 0;;
        String numberFormatted = "";
        String codeEp = "EP-" + cashRegisterCode;
        ReceiptId newReceiptId = ReceiptId.fromUUID(UUID.randomUUID());

        // Taxes are recalculated before the total because calculateTotal sums each item's
        // priceToPay and must see the country-adjusted values; the recalculated list, not the
        // caller's, is what goes into the receipt.
        items = recalculateTaxes(items);
        // With payment UNKNOWN, the cash flag passed to rounding is false.
        BigDecimal total = calculateTotal(paymentType, items);

        String shiftUUID = ShiftNumberGenerator.getShiftCode();
        String bankAccount = settingsStorage.getCompany().getBankAccount();
        FiscalStatus fiscalStatus = FiscalStatus.none;

        // Arguments are positional and several share a type, so their order must match the Receipt
        // constructor exactly; a swap would still compile but fill the wrong field.
        return new Receipt(
                    newReceiptId,
                    LocalDateTime.now(),
                    company.getHeader(),
                    company.getFooter(),
                    company.getSeller(),
                    total,
                    items,
                    cashRegisterCode,
                    code2,
                    number,
                    numberFormatted,
                    ReceiptStatus.VALID,
                    paymentType,
                    currency,
                    SyncCreateStatus.SYNC_REQUIRED,
                    SyncUpdateStatus.SYNCED,
                    buyer,
                    codeEp,
                    note,
                    settingsStorage.getCompanyId(),
                    settingsStorage.getUserId(),
                    linkedReceiptId,
                    "",
                    "",
                    ClientComputedDataStatus.NONE,
                    validity,
                    0,
                    BigDecimal.ZERO,
                    shiftUUID,
                    bankAccount,
                    billName,
                    billNum,
                    customerId,
                    discount,
                    fiscalStatus,
                    null,
                    null,
                    billId,
                    null,
                    null,
                    null,
                    company.getTaxNumber(),
                    creationMode
        );
    }

    /**
     * Creates a finished receipt. Validity is valid only when settings number all receipts,
     * otherwise unnumbered. Only a valid receipt takes the next register number and a fiscal
     * status, and the creation mode here is always none.
     */
    public static Receipt createValidReceipt(
            List<ReceiptItem> items,
            PaymentType paymentType,
            Currency currency,
            ReceiptId linkedReceiptId,
            String buyer,
            String note,
            String billName,
            Integer billNum,
            CustomerId customerId,
            BigDecimal discount,
            BillId billId) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        ReceiptValidity validity = ReceiptValidity.unnumbered;
        if (settingsStorage.getNumberingMode() == NumberingMode.allReceipts) {
            validity = ReceiptValidity.valid;
        }

        com.braredex.client.connector.info.Company company = settingsStorage.getCompany();
        String cashRegisterCode = settingsStorage.getReceiptCode();

        int count = 100;
        String code2 = null;
        while (code2 == null && count-- >= 0) {
            code2 = com.braredex.client.receipt.model.UniqueCode.generateUniqueCode();
            if (!receiptStorage.isCode2Available(code2)) {
                code2 = null;
            }
        }
        if (code2 == null) {
            throw new RuntimeException("Cannot generate unique CODE2");
        }

        int number = 0;;
        String numberFormatted = "";
        // Numbering reads the last stored number for this register code and adds one: with code K1
        // and last number 41, the receipt gets 42 and the formatted number K1-42. Unnumbered
        // receipts keep 0 and an empty string.
        if (validity == ReceiptValidity.valid) {
            number = receiptStorage.getLastReceiptNumber(cashRegisterCode) + 1;
            numberFormatted = cashRegisterCode + "-" + number;
        }
        String codeEp = "EP-" + cashRegisterCode;
        ReceiptId newReceiptId = ReceiptId.fromUUID(UUID.randomUUID());

        items = recalculateTaxes(items);
        BigDecimal total = calculateTotal(paymentType, items);

        String shiftUUID = ShiftNumberGenerator.getShiftCode();
        String bankAccount = settingsStorage.getCompany().getBankAccount();

        // The timestamp is taken once so that the receipt date and the date given to the fiscal
        // status lookup are the same instant.
        LocalDateTime receiptDate = LocalDateTime.now();
        FiscalStatus fiscalStatus = validity == ReceiptValidity.valid ? Fiscal.getFiscalStatusForNewReceipt(receiptDate) : FiscalStatus.none;

        return new Receipt(
                newReceiptId,
                receiptDate,
                company.getHeader(),
                company.getFooter(),
                company.getSeller(),
                total,
                items,
                cashRegisterCode,
                code2,
                number,
                numberFormatted,
                ReceiptStatus.VALID,
                paymentType,
                currency,
                SyncCreateStatus.SYNC_REQUIRED,
                SyncUpdateStatus.SYNCED,
                buyer,
                codeEp,
                note,
                settingsStorage.getCompanyId(),
                settingsStorage.getUserId(),
                linkedReceiptId,
                "",
                "",
                ClientComputedDataStatus.NONE,
                validity,
                0,
                BigDecimal.ZERO,
                shiftUUID,
                bankAccount,
                billName,
                billNum,
                customerId,
                discount,
                fiscalStatus,
                null,
                null,
                billId,
                null,
                null,
                null,
                company.getTaxNumber(),
                ReceiptCreationMode.none
        );
    }

    /**
     * Sums each item's priceToPay starting from zero, then lets the country service round the sum,
     * telling it whether payment is CASH. For example, 1.20 and 3.35 give 4.55 before rounding. An
     * empty list sends zero to rounding, and a null priceToPay makes BigDecimal.add throw
     * NullPointerException.
     */
    public static BigDecimal calculateTotal(PaymentType paymentType, List<ReceiptItem> items) {
        BigDecimal total = BigDecimal.ZERO;
        for (ReceiptItem item : items) {
            total = total.add(item.getPriceToPay());
        }
        return CountryService.getInstance().roundTotal(total, paymentType == PaymentType.CASH);
    }

    /**
     * Shortcut for a valid cash receipt in the company's currency with no linked receipt; buyerId
     * is passed on as the buyer.
     */
    public static Receipt createValidReceipt(List<ReceiptItem> items, String note, String billName, Integer billNum, CustomerId customerId, String buyerId, BigDecimal discount, BillId billId) {
        com.braredex.client.connector.info.Company company = PosApplication.get().getSettingsStorage().getCompany();
        return createValidReceipt(items, PaymentType.CASH, company.getCurrency(), null, buyerId, note, billName, billNum, customerId, discount, billId);
    }

    /**
     * Same shortcut for a prepared receipt with creation mode none; payment stays UNKNOWN inside
     * the full factory.
     */
    public static Receipt createPreparedReceipt(List<ReceiptItem> items, String note, String billName, Integer billNum, CustomerId customerId, String buyerId, BigDecimal discount, BillId billId) {
        com.braredex.client.connector.info.Company company = PosApplication.get().getSettingsStorage().getCompany();
        return createPreparedReceipt(items, company.getCurrency(), null, buyerId, note, billName, billNum, customerId, discount, billId, ReceiptCreationMode.none);
    }

    /**
     * Builds a receipt that reverses the given one: its items are copied with negated quantities
     * and amounts, it links back to the original receipt id and it carries no discount. A
     * fiscalized original yields a valid receipt with the original payment type, possibly numbered
     * and fiscal; any other yields a prepared receipt whose payment is UNKNOWN.
     */
    public static Receipt createCancelReceipt(Receipt receipt, boolean fiscalized) {
        List<ReceiptItem> cancelItems = copyReceiptItems(receipt.getItems(), true);
        if (fiscalized) {
            return createValidReceipt(
                    cancelItems,
                    receipt.getPaymentType(),
                    receipt.getCurrency(),
                    receipt.getReceiptId(),
                    receipt.getBuyer(),
                    receipt.getNote(),
                    receipt.getBillName(),
                    receipt.getBillNum(),
                    receipt.getCustomerId(),
                    null,
                    receipt.getBillId()
            );
        } else {
            return createPreparedReceipt(
                    cancelItems,
                    receipt.getCurrency(),
                    receipt.getReceiptId(),
                    receipt.getBuyer(),
                    receipt.getNote(),
                    receipt.getBillName(),
                    receipt.getBillNum(),
                    receipt.getCustomerId(),
                    null,
                    receipt.getBillId(),
                    ReceiptCreationMode.none
            );
        }
    }

    /**
     * Copies a list of items, optionally negated using the company's tax for each item's taxId,
     * and gives every copy a new id. Two passes are needed: the first builds the old-to-new id
     * map, and only once that map is complete can the second point each copy's parent at the copy
     * of its original parent, even when a child comes before its parent in the list.
     */
    public static List<ReceiptItem> copyReceiptItems(List<ReceiptItem> itemsToCopy, boolean negate) {
        com.braredex.client.connector.info.Company company = PosApplication.get().getSettingsStorage().getCompany();
        Map<ReceiptItemId,ReceiptItemId> replaceMap = new HashMap<>();
        List<ReceiptItem> newItems = new ArrayList<>();
        List<ReceiptItem> result = new ArrayList<>();
        for (ReceiptItem item : itemsToCopy) {
            ReceiptItem newItem = negate ? item.negateNew(company.getTax(item.getTaxId())) : item.copyNew();
            newItems.add(newItem);
            replaceMap.put(item.getReceiptItemId(), newItem.getReceiptItemId());
        }
        for (ReceiptItem item : newItems) {
            if (item.getReceiptItemId() != null) {
                // A parent id that is not a key in the map, such as a parent outside this list,
                // yields null from HashMap.get, so that copy loses its parent link.
                result.add(item.changeParent(replaceMap.get(item.getParentReceiptItemId())));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Delegates to the tax rules of the country the service resolves; both full factories call it
     * before totalling.
     */
    private static List<ReceiptItem> recalculateTaxes(List<ReceiptItem> items) {
        return CountryService.getInstance().findCountry().recalculateTaxes(items);
    }

}
