/*
 * Formats money amounts for screen and print, and computes change due. The number format uses the
 * US locale for US dollars and the company country's locale for any other currency, with the
 * currency then set on the format. The print variant also strips spaces, turns the Unicode minus
 * into a hyphen and can show the currency code in place of its symbol.
 */
package com.braredex.client.dialog;

import com.braredex.client.PosApplication;
import com.braredex.client.country.CountryService;
import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.settings.print.PrintStorage;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CashUtil {

    public static String formatAmount(BigDecimal r, Currency currency) {
        NumberFormat nf = getNumberFormat(currency);
        return nf.format(r);
    }

    public static NumberFormat getNumberFormat(Currency currency) {
        Locale usaLocale = new Locale("en", "US");
        NumberFormat nf = currency.equals(Currency.getInstance("USD")) ? NumberFormat.getCurrencyInstance(usaLocale) : NumberFormat.getCurrencyInstance(PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale());
        nf.setCurrency(currency);
        return nf;
    }

    public static String formatPrintAmount(BigDecimal r, Currency currency) {
        String s = PrintFormat.removeSpaces(getNumberFormat(currency).format(r));

        boolean onlyCurrencySymbol = PrintStorage.getInstance(PosApplication.get().getAppContext()).isReplaceCurrencySymbol();

        // print the unicode minus sign as a plain hyphen
        s = s.replaceAll("\u2212", "-");

        // The replacement matches the symbol literally, so the text is unchanged when the
        // formatted output does not contain that symbol.
        s = onlyCurrencySymbol ? s.replace(currency.getSymbol(), currency.getCurrencyCode()) : s;

        return s;

    }

    /**
     * Computes total minus paid, so paying more than the total gives a negative value: paid 20 and
     * total 17.30 give -2.70 before the country rounding.
     */
    public static BigDecimal calculateReturned(BigDecimal paid, BigDecimal total) {
        BigDecimal returnValue =  total.subtract(paid);
        return CountryService.getInstance().roundTotal(returnValue, true);
    }
}
