/*
 * Serializable value object for one tax on a receipt item: the tax id and type, the tax amount,
 * the percent and the price without tax. All five fields are final, set once by the constructor
 * and read only through getters.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;

import java.io.Serializable;
import java.math.BigDecimal;

public class AdditionalReceiptItemTax implements Serializable {
	private final TaxId taxId;
	private final BigDecimal taxValue;
	private final BigDecimal percent;
	private final TaxType taxType;
	private final BigDecimal priceWithoutTax;

	/**
	 * Assigns the arguments as given, with no null or range checks.
	 */
	public AdditionalReceiptItemTax(TaxId taxId, BigDecimal taxValue, BigDecimal percent, TaxType taxType, BigDecimal priceWithoutTax) {
		this.taxId = taxId;
		this.taxValue = taxValue;
		this.percent = percent;
		this.taxType = taxType;
		this.priceWithoutTax = priceWithoutTax;
	}

	public TaxId getTaxId() {
		return taxId;
	}

	public BigDecimal getTaxValue() {
		return taxValue;
	}

	public BigDecimal getPercent() {
		return percent;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public BigDecimal getPriceWithoutTax() {
		return priceWithoutTax;
	}
}
