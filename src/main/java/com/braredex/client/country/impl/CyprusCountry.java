/*
 * Cyprus profile that prints dates as day, month and four-digit year separated by spaces, and
 * appends hours, minutes and seconds for date-times.
 */
package com.braredex.client.country.impl;

import java.util.Arrays;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class CyprusCountry extends DefaultCountry {

    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("CYP");
    }

    @Override
    public String formatPrintDate(LocalDate date) {
        return DateTimeFormatter.ofPattern("dd MM yyyy").format(date);
    }

    @Override
    public String formatPrintDateTime(LocalDateTime time) {
        return DateTimeFormatter.ofPattern("dd MM yyyy HH:mm:ss").format(time);
    }
}
