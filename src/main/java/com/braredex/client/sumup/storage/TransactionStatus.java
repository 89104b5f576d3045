/*
 * Maps transaction outcomes to and from the string codes of the SumUp API and of stored JSON; each
 * lookup returns OTHER when no code matches, including null input.
 */
package com.braredex.client.sumup.storage;

public enum TransactionStatus {
	SUCCESS("success","success"),
	FAILED("failed","failed"),
	/**
	 * Its null API code means fromSumUpApiValue reaches OTHER only through its fallback.
	 */
	OTHER(null,"other");

	String apiValue;
	String jsonValue;
	TransactionStatus(String apiValue, String jsonValue) {
		this.apiValue = apiValue;
		this.jsonValue = jsonValue;
	}

	public static TransactionStatus fromSumUpApiValue(String value) {
		for(TransactionStatus s : TransactionStatus.values()) {
			if(s.apiValue != null && s.apiValue.equals(value)) {
				return s;
			}
		}

		return OTHER;
	}

	public static TransactionStatus fromJsonnApiValue(String value) {
		for(TransactionStatus s : TransactionStatus.values()) {
			if(s.jsonValue != null && s.jsonValue.equals(value)) {
				return s;
			}
		}

		return OTHER;
	}

	public String toJsonValue() {
		return jsonValue;
	}
}
