/*
 * Maps each ordering mode to its constant name for storage and back; unmatched or null strings
 * yield null.
 */
package com.braredex.client.settings;

public enum OrderingMode {
	standard,
	az; // alphabetical ordering

	public String toDbValue(){
		return this.name();
	}

	public static OrderingMode fromDbValue(String dbValue){
		for(OrderingMode i : OrderingMode.values()){
			if(i.toDbValue().equals(dbValue)) return i;
		}
		return null;
	}
}
