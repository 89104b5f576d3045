/*
 * Formats amounts, numbers, dates and times for printed receipts. The settings are read again on
 * each call, so changes apply at once. Amounts use the cached currency format, and numbers use the
 * settings' decimal format. Both have every kind of space removed, and amounts can have the
 * currency symbol swapped for its ISO code. Dates and times follow the locale of the company's
 * country.
 */
package com.braredex.client.receipt.generator;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.country.NumberFormatCache;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;

import java.math.BigDecimal;
import java.util.Locale;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class PrintFormat {
    public static String formatAmountX(BigDecimal number) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        // Removing spaces drops the grouping and symbol spacing: "1 234,50 Kč" with no-break
        // spaces becomes "1234,50Kč".
        String amount = removeSpaces(NumberFormatCache.getInstance().getCurrencyNumberFormat()
                .format(number));

        boolean isCurrencyCode = PrintStorage.getInstance(PosApplication.get().getAppContext())
                .isReplaceCurrencySymbol();

        amount = amount.replaceAll("\\u2212", "-"); // long line = ASCII -

        // The symbol is swapped after the spaces are removed, so "12.50€" becomes "12.50EUR" with
        // no gap.
        if (isCurrencyCode) {
            Company company = settingsStorage.getCompany();
            amount = amount.replace(company.getCurrencySymbol(),
                    company.getCurrency().getCurrencyCode());
        }
        return amount;
    }

    public static String formatDateX(LocalDateTime dateTime) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Locale locale = settingsStorage.getCompany().getCountry().getLocale();
        // The date uses the medium style and the time uses the short style, both in the company
        // locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM,
                FormatStyle.SHORT).withLocale(locale);

        return formatter.format(dateTime);
    }

    public static String formatDateX(LocalDate date) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Locale locale = settingsStorage.getCompany().getCountry().getLocale();
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(locale);

        return formatter.format(date);
    }

    public static String formatTime(LocalTime time) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Locale locale = settingsStorage.getCompany().getCountry().getLocale();
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale);

        return formatter.format(time);
    }

    public static String formatNumberX(BigDecimal number) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        return removeSpaces(settingsStorage.getSimpleDecimalFormat().format(number));
    }

    /**
     * Removes every no-break, figure, narrow no-break and plain space, which locales use as
     * grouping or currency separators.
     */
    public static String removeSpaces(String text) {
        return text.replace("\u00A0", "").replace("\u2007", "")
                .replace("\u202F", "").replace(" ", "");
    }
}
