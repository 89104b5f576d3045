/*
 * Maps each default payment mode to its constant name for storage and back; unmatched strings
 * yield null, not an exception.
 */
package com.braredex.client.settings;

public enum PaymentMode {
	defaultCash,
	defaultCard,
	ask;					// ask every time

	public String toDbValue(){
		return this.name();
	}

	public static PaymentMode fromDbValue(String dbValue){
		for(PaymentMode i : PaymentMode.values()){
			if(i.toDbValue().equals(dbValue)) return i;
		}
		return null;
	}
}
