/*
 * Wraps a Locale that is exchanged with the API as a BCP 47 language tag, read with
 * Locale.forLanguageTag and written back with toLanguageTag.
 */
package com.braredex.client.settings.company;

import java.util.Locale;

public class Country {

    Locale locale;

    private Country(Locale locale) {
        this.locale = locale;
    }

    public static Country fromApiString(String apiString) {
        return new Country(Locale.forLanguageTag(apiString));
    }

    public static Country fromLocale(Locale apiString) {
        return new Country(apiString);
    }

    private static Locale fromStringLegacy(String apiString) {
        // The split keeps empty parts. For example, "de-CH" gives a language and a country, while
        // a third part that starts with "#" is dropped instead of being used as the variant.
        String[] parts = apiString.split("-", -1);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2 || (parts.length == 3 && parts[2].startsWith("#"))) {
            return new Locale(parts[0], parts[1]);
        } else {
            return new Locale(parts[0], parts[1], parts[2]);
        }
    }

    public String toApiString() {
        return locale.toLanguageTag();
    }

    public Locale getLocale() {
        return locale;
    }
}
