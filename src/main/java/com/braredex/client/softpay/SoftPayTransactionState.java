/*
 * States a SoftPay transaction moves through. COMPLETED, DECLINED, CANCELLED and FAILED are final.
 * fromApi maps names regardless of case, and toApiValue returns the constant name.
 */
package com.braredex.client.softpay;

import java.util.Locale;

public enum SoftPayTransactionState {
	CREATED(false),
	UNCLAIMED(false),
	CLAIMED(false),
	PROCESSING(false),
	COMPLETED(true),
	DECLINED(true),
	CANCELLED(true),
	FAILED(true);

	final boolean finalState;

	SoftPayTransactionState(boolean finalState) {
		this.finalState = finalState;
	}

	public boolean isFinalState() {
		return finalState;
	}

	static SoftPayTransactionState fromApi(String value) {
		return valueOf(value.toUpperCase(Locale.ROOT));
	}

	public String toApiValue() {
		return name();
	}
}
