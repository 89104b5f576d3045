/*
 * Maps each receipt numbering mode to its constant name for storage and back; unmatched strings
 * yield null.
 */
package com.braredex.client.settings;

public enum NumberingMode {
	allReceipts,
	onlyPrinted,
	none;

	public String toDbValue(){
		return this.name();
	}

	public static NumberingMode fromDbValue(String dbValue){
		for(NumberingMode i : NumberingMode.values()){
			if(i.toDbValue().equals(dbValue)) return i;
		}
		return null;
	}
}
