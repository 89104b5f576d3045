/*
 * Gives each thread one currency NumberFormat, built from the company settings the first time that
 * thread asks for it.
 */
package com.braredex.client.country;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.SettingsStorage;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class NumberFormatCache {

	private static final NumberFormatCache instance = new NumberFormatCache();

	private NumberFormatCache() {
	}

	public static NumberFormatCache getInstance() {
		return instance;
	}

	/**
	 * Kept per thread because java.text.NumberFormat is not thread-safe. Sharing one instance
	 * across threads could give garbled output.
	 */
	private ThreadLocal<NumberFormat> tl = new ThreadLocal<>();

	public NumberFormat getCurrencyNumberFormat() {
		NumberFormat n = tl.get();
		if (n != null) {
			return n;
		}
		SettingsStorage s = PosApplication.get().getSettingsStorage();
		NumberFormat res;
		// A company using USD always gets the US locale layout, whatever its country. For example,
		// 1234.5 shows as "$1,234.50".
		if (s.getCompany().getCurrency().equals(Currency.getInstance("USD"))) {
			res = NumberFormat.getCurrencyInstance(Locale.US);
		} else {
			res = NumberFormat.getCurrencyInstance(s.getCompany().getCountry().getLocale());
		}
		res.setCurrency(s.getCompany().getCurrency());
		tl.set(res);
		return res;
	}

	/**
	 * Replaces the whole ThreadLocal, so every thread builds a new format from the current
	 * settings on its next call. Call this after the company currency or country changes.
	 */
	public void clear() {
		tl = new ThreadLocal<>();
	}

}
