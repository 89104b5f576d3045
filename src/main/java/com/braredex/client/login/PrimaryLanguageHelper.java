/*
 * Builds the list of locales offered for a country code. It keeps every available platform locale
 * whose country matches, moves the locale of the country's primary language to the front, and
 * appends English for that country when no English locale is present.
 */
package com.braredex.client.login;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrimaryLanguageHelper {
    public static List<Locale> getLocales(String country) {
        List<Locale> list = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (int i=0; i<locales.length; i++) {
            // The match is exact and case-sensitive, so "lu" finds nothing for the locales that
            // report "LU".
            if (locales[i].getCountry().equals(country)) {
                list.add(locales[i]);
            }
        }
        String primLang = getPrimaryLanguage(country);
        if (primLang != null) {
            Iterator<Locale> it = list.iterator();
            while (it.hasNext()) {
                Locale locale = it.next();
                // Only the first match is moved, and the rest keep the platform order. For "BE",
                // nl_BE goes first, ahead of fr_BE.
                if (primLang.equals(locale.getLanguage())) {
                    it.remove();
                    list.add(0, locale);
                    break;
                }
            }
        }
        // Any English locale counts, so for "IN" an existing en_IN stops the append. For "JP" with
        // only ja_JP available, the result is [ja_JP, en_JP].
        for (Locale l : list) {
            if (l.getLanguage().equals(new Locale("en").getLanguage())) {
                return list;
            }
        }
        // The appended locale is built directly, so it may not be one of the available locales.
        list.add(new Locale("en", country));
        return list;
    }

    /**
     * Unlisted countries return null, which leaves the platform order unchanged. A null country
     * throws NullPointerException in the switch.
     */
    private static String getPrimaryLanguage(String country) {
        switch (country) {
            case "LU": return "fr";
            case "FR": return "fr";
            case "BE": return "nl";
            case "IT": return "it";
            case "ES": return "es";
            case "GB": return "en";
            case "US": return "en";
            case "IE": return "en";
            case "CH": return "de";
            case "MT": return "mt";
            case "GR": return "el";
            case "IN": return "hi";
            case "JP": return "ja";
            case "UA": return "uk";
            default: return null;
        }
    }
}
