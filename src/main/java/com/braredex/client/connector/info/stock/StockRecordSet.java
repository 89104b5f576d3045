/*
 * Groups a SKU with a quantity, a price and a unit code as a stock record. The constructor sets
 * all four values, and the class exposes them only through getters.
 */
package com.braredex.client.connector.info.stock;

import java.math.BigDecimal;

public class StockRecordSet {

	private String sku;

	private BigDecimal quantity;

	private BigDecimal price;

	private String unitCode;

	public StockRecordSet(String sku, BigDecimal quantity, BigDecimal price, String unitCode) {
		this.sku = sku;
		this.quantity = quantity;
		this.price = price;
		this.unitCode = unitCode;
	}

	public String getSku() {
		return sku;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public String getUnitCode() {
		return unitCode;
	}

}
