/*
 * Maps each input mode to its constant name for storage and back; unmatched strings yield null.
 */
package com.braredex.client.settings;

public enum InputType {
	items,
	barcode,
	calculator;

	public String toDbValue(){
		return this.name();
	}

	public static InputType fromDbValue(String dbValue){
		for(InputType i : InputType.values()){
			if(i.toDbValue().equals(dbValue)) return i;
		}
		return null;
	}
}
