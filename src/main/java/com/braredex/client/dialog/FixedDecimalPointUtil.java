/*
 * Edits amounts typed with a fixed decimal point, where the text carries two fraction digits and
 * each new digit shifts the rest left. Both methods strip an optional leading minus, drop the dot
 * and the leading zeros, change the bare digit string, then rebuild it with the point before the
 * last two digits and the sign restored.
 */
package com.braredex.client.dialog;

public class FixedDecimalPointUtil {
    public static String addChar(String r, char ch) {
        boolean minus = false;
        if (r.startsWith("-")) {
            minus = true;
            r = r.substring(1);
        }
        r = removeTrailingZeros(removeDot(r));
        if (r.isEmpty()) {
            // A minus on an empty value yields "-" alone; a digit typed next then gives "-0.05"
            // for '5'.
            if (ch == '-') {
                return "-";
            }
            return (minus ? "-" : "") + "0.0" + ch;
        }
        // With one digit left, "0.05" plus '7' gives "0.57".
        if (r.length() == 1) {
            return (minus ? "-" : "") + "0." + r + ch;
        }
        r = r + ch;
        return (minus ? "-" : "") + r.substring(0, r.length() - 2) + "." + r.substring(r.length() - 2);
    }

    public static String removeChar(String r) {
        boolean minus = false;
        if (r.startsWith("-")) {
            minus = true;
            r = r.substring(1);
        }
        r = removeTrailingZeros(removeDot(r));
        // Nothing left to drop, so the sign, if any, goes too.
        if (r.isEmpty()) {
            return "";
        }
        // Drops the last digit: "12.34" becomes digits "123" and so "1.23".
        r = r.substring(0, r.length() - 1);
        // Removing the only digit gives "0" with no sign, e.g. from "-0.05".
        if (r.isEmpty()) {
            return "0";
        }
        if (r.length() == 1) {
            return (minus ? "-" : "") + "0.0" + r;
        }
        if (r.length() == 2) {
            return (minus ? "-" : "") + "0." + r;
        }
        return (minus ? "-" : "") + r.substring(0, r.length() - 2) + "." + r.substring(r.length() - 2);
    }

    private static String removeDot(String r) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < r.length(); i++) {
            char ch = r.charAt(i);
            if (ch != '.') {
                b.append(ch);
            }
        }
        return b.toString();
    }

    // drops the zeros at the start of the digit string
    private static String removeTrailingZeros(String r) {
        StringBuilder b = new StringBuilder();
        boolean allZero = true;
        for (int i = 0; i < r.length(); i++) {
            char ch = r.charAt(i);
            if (ch == '0' && allZero) {
                continue;
            }
            allZero = false;
            b.append(ch);
        }
        return b.toString();
    }
}
