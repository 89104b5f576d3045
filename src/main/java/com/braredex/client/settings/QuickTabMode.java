/*
 * Maps each quick tab mode to its constant name for storage and back; unmatched strings yield
 * null.
 */
package com.braredex.client.settings;

public enum QuickTabMode {
	receiptList,
	bills;

	public String toDbValue(){
		return this.name();
	}

	public static QuickTabMode fromDbValue(String dbValue){
		for(QuickTabMode i : QuickTabMode.values()){
			if(i.toDbValue().equals(dbValue)) return i;
		}
		return null;
	}
}
