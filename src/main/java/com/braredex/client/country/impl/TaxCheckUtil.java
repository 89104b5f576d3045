/*
 * Answers whether any item's tax, looked up by tax id in the company settings, has the given type;
 * it stops at the first match and returns false for an empty list.
 */
package com.braredex.client.country.impl;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.receipt.model.ReceiptItem;

import java.util.List;

public class TaxCheckUtil {
    public static boolean isTaxPresent(List<ReceiptItem> items, TaxType taxType) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        for (ReceiptItem pi : items) {
            if (company.getTax(pi.getTaxId()).getTaxType() == taxType) {
                return true;
            }
        }
        return false;
    }
}
