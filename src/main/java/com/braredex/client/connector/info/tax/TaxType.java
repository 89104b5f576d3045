/*
 * Lists the tax modes. Each mode holds an Android string resource id for its display name, and
 * uses its constant name as the stored form.
 */
package com.braredex.client.connector.info.tax;

import com.braredex.client.R;

public enum TaxType {

	ADDED_TO_PRICE(R.string.tax_enum_added_to_price),
	INCLUDED_IN_PRICE(R.string.tax_enum_included_in_price),
	NO_TAX(R.string.tax_enum_no_tax),
	CONSTANT(R.string.tax_enum_constant),
	MULTIPLE(R.string.tax_enum_multiple),
	TAX_EXEMPT(R.string.tax_enum_tax_exempt),
	UNKNOWN(R.string.tax_enum_unknown);

	private final int string;

	TaxType(int string) {
		this.string = string;
	}

	/**
	 * valueOf matches names exactly, including case. So "added_to_price" gives UNKNOWN, and
	 * renaming a constant makes any data saved under the old name read as UNKNOWN.
	 */
	public static TaxType fromStorage(String s) {
		if (s == null)
			return UNKNOWN;
		try {
			return TaxType.valueOf(s);
		} catch (IllegalArgumentException ex) {
			return UNKNOWN;
		}
	}

	public String toStorage() {
		return name();
	}

	public int getResourceKey() {
		return string;
	}
}
