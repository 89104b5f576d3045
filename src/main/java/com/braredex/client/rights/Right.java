/*
 * Lists the access rights a role can hold and converts each right to and from its constant name,
 * so unrecognised text comes back as unknown.
 */
package com.braredex.client.rights;

public enum Right {
    cashRegisterSettings,
    companySettings,
    salesItem,
    deleteReceipt,
    createNegativeReceipt,
    updateBill,
    addDiscount,
    shiftSales,
    allSales,
    exportSales,
    allReceipts,
    orders,
    stock,
    createCustomer,
    updateCustomer,
    updateReceipt,
    unknown;

    public String serialize() {
        return name();
    }

    public static Right deserialize(String value) {
        try {
            // valueOf throws IllegalArgumentException for text that matches no constant, and that
            // case returns unknown.
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return unknown;
        }
    }
}
