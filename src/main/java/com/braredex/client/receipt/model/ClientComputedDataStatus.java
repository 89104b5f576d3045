/*
 * Has a single constant, NONE, which is stored in the database as its name.
 */
package com.braredex.client.receipt.model;

public enum ClientComputedDataStatus {
	NONE;

	public String toDbValue() {
		return name();
	}

	public static ClientComputedDataStatus fromDbValue(String val) {
		for (ClientComputedDataStatus cdStatus : ClientComputedDataStatus.values()) {
			if (cdStatus.toDbValue().equals(val)) {
				return cdStatus;
			}
		}
		// Null or unmatched text returns null rather than throwing.
		return null;
	}
}
