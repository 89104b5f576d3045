/*
 * Finds the company's tax-exempt tax and keeps each discount on the same tax as the item it
 * belongs to. isExemptAllowed and getExemptTax both scan the company's tax list for the first
 * non-deleted tax of type TAX_EXEMPT. updateTaxDiscounts finds each discount's parent with
 * getReceiptItem. Where the tax ids differ, it puts in the discount updated to the parent's tax
 * through updateReceiptItem, which replaces entries in place.
 */
package com.braredex.client.prepare;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.util.List;

public class ExemptUtil {

    public static boolean isExemptAllowed() {
        List<Tax> taxList = PosApplication.get().getSettingsStorage().getCompany().getTaxes();
        for (Tax tax : taxList) {
            if (tax.getTaxType() == TaxType.TAX_EXEMPT && !tax.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    public static Tax getExemptTax() {
        List<Tax> taxList = PosApplication.get().getSettingsStorage().getCompany().getTaxes();
        for (Tax tax : taxList) {
            if (tax.getTaxType() == TaxType.TAX_EXEMPT && !tax.isDeleted()) {
                return tax;
            }
        }
        return null;
    }

    /**
     * The index loop works because replacement keeps list size and positions, so no entry is
     * skipped. A discount whose parent id matches no item in the list is left unchanged. So is one
     * whose parent's tax the company cannot resolve.
     */
    public static void updateTaxDiscounts(List<ReceiptItem> receiptItems) {
        for (int i=0; i<receiptItems.size(); i++) {
            ReceiptItem receiptItem = receiptItems.get(i);
            if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                ReceiptItem parent = getReceiptItem(receiptItems, receiptItem.getParentReceiptItemId());
                if (parent != null) {
                    if (!parent.getTaxId().equals(receiptItem.getTaxId())) {
                        Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(parent.getTaxId());
                        if (tax != null) {
                            updateReceiptItem(receiptItems, receiptItem.updateTax(tax));
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search returning the first item with an equal id, or null when none matches.
     */
    public static ReceiptItem getReceiptItem(List<ReceiptItem> items, ReceiptItemId id) {
        for (ReceiptItem item : items) {
            if (item.getReceiptItemId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Every entry whose id equals the updated item's id is replaced at the same index by remove
     * then add, so order and size stay the same.
     */
    public static void updateReceiptItem(List<ReceiptItem> items, ReceiptItem updated) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).getReceiptItemId().equals(updated.getReceiptItemId())) {
                items.remove(i);
                items.add(i, updated);
            }
        }
    }
}
