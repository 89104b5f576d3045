/*
 * Pairs an item id with a quantity, with both set in the constructor and only read afterwards
 * through the getters.
 */
package com.braredex.client.connector.info.stock;

import com.braredex.client.connector.info.item.ItemId;

import java.math.BigDecimal;

public class StockMixRecordSet {

	private ItemId itemId;

	private BigDecimal quantity;

	public StockMixRecordSet(ItemId itemId, BigDecimal quantity) {
		this.itemId = itemId;
		this.quantity = quantity;
	}

	public ItemId getItemId() {
		return itemId;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

}
