/*
 * Formats money amounts for display, either through the current country's rules or directly with
 * the cached currency format.
 */
package com.braredex.client.country;

import java.math.BigDecimal;

public class DisplayCurrencyFormat {

	public static String formatAmount(BigDecimal number) {
		return CountryService.getInstance().findCountry().formatAmount(number);
	}

	/**
	 * Skips the country lookup, so country implementations can use it to build their own
	 * formatAmount without recursing back through CountryService.
	 */
	public static String formatAmountInternal(BigDecimal number) {
		return NumberFormatCache.getInstance().getCurrencyNumberFormat().format(number);
	}

}
