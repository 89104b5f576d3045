/*
 * Adds the receipt item id to the tax value object so that a tax entry names its item. The base
 * constructor sets the shared fields first, then this one stores the id.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;

import java.math.BigDecimal;

public class AdditionalReceiptItemTaxEx extends AdditionalReceiptItemTax {
	private final ReceiptItemId receiptItemId;

	public AdditionalReceiptItemTaxEx(TaxId taxId, BigDecimal taxValue, BigDecimal percent, TaxType taxType, BigDecimal priceWithoutTax, ReceiptItemId receiptItemId) {
		super(taxId, taxValue, percent, taxType, priceWithoutTax);
		this.receiptItemId = receiptItemId;
	}

	public ReceiptItemId getReceiptItemId() {
		return receiptItemId;
	}
}
