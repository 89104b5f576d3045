package com.braredex.client.receipt.model;

public enum FiscalStatus {

	none,

	required,

	waiting,
	/**
	 * Receipt is correctly fiscalized.
	 */
	done,
	/**
	 * Incorrect fiscalization status, but receipt can be fiscalized again.
	 */
	errorRetry,
	/**
	 * Incorrect fiscalization status. Fiscalization can't be repeated.
	 */
	errorFatal,
	/**
	 * Unknown fiscalization status.
	 */
	unknown;

	/**
	 * A null or unmatched value yields unknown instead of throwing. Matching is exact and
	 * case-sensitive.
	 */
	public static FiscalStatus fromApiValue(String val) {
		for (FiscalStatus status : FiscalStatus.values()) {
			if (status.toApiValue().equals(val)) {
				return status;
			}
		}
		return unknown;
	}

	/**
	 * Values stored in database tables are the same as API values.
	 */
	public String toDbValue() {
		return toApiValue();
	}

	/**
	 * The constant name is the wire and database value, so renaming a constant breaks stored and
	 * received data.
	 */
	public String toApiValue() {
		return name();
	}

	public static FiscalStatus fromDbValue(String val) {
		return fromApiValue(val);
	}
}
