package com.braredex.client.receipt.model;

/**
 * Constants which informs how the receipt is created.
 */
public enum ReceiptCreationMode {
	none,
	createOrders,
	payBill,
	/**
	 * Unknown value.
	 */
	unknown;

	/**
	 * A null value gives none, and an unrecognized name gives unknown, never an exception.
	 */
	public static ReceiptCreationMode fromApiValue(String val) {
		if ( val == null ) {
			return none;
		} else {
			try {
				return valueOf(val);
			} catch (IllegalArgumentException ex) {
				// unrecognized values map to unknown
				return unknown;
			}
		}
	}

	/**
	 * Unlike fromApiValue, an unknown name throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	public static ReceiptCreationMode fromDbValue(String val) {
		return valueOf(val);
	}

	/**
	 * Values stored in database tables are the same as API values.
	 */
	public String toDbValue() {
		return name();
	}
}
