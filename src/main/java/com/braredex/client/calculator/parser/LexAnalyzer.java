/*
 * Splits calculator text into tokens one at a time. Each getElement call reads from position,
 * advances past the token and returns its type, leaving the digits of the last number or item
 * variable in data. A caller alternates getElement and getData, and once the text is used up
 * getElement keeps returning END.
 */
package com.braredex.client.calculator.parser;

public class LexAnalyzer {

    /**
     * Key characters shared with the key pad; MULTI and DIV are the multiplication and division
     * signs, not * and /.
     */
    public static char PLUS = '+';
    public static char MINUS = '-';
    public static char MULTI = '\u00d7';
    public static char DIV = '\u00f7';
    public static char DOT = '.';
    public static char M = 'M';

    String text;
    int position = 0;
    /**
     * Text of the last NUM or VAR token; operator tokens leave it unchanged.
     */
    String data;

    public LexAnalyzer(String text) {
        this.text = text;
    }

    public String getData() {
        return data;
    }

    public enum ElementType {
        PLUS, MINUS, MULTI, DIV, NUM, VAR, PARTIAL, END
    }

    public boolean isEnd() {
        return position == text.length();
    }

    public ElementType getElement() throws ParseException {
        if (isEnd()) return ElementType.END;
        char ch = text.charAt(position);
        if (ch == MULTI) {
            position++;
            return ElementType.MULTI;
        }
        if (ch == DIV) {
            position++;
            return ElementType.DIV;
        }
        if (ch == PLUS) {
            position++;
            return ElementType.PLUS;
        }
        if (ch == MINUS) {
            position++;
            return ElementType.MINUS;
        }
        // M followed by any digits is one VAR token: M12 gives data 12, and a bare M gives an
        // empty string.
        if (ch == M) {
            position++;
            data = "";
            while (!isEnd() && isNum(text.charAt(position))) {
                data += text.charAt(position);
                position++;
            }
            return ElementType.VAR;
        }
        if (isNum(ch)) {
            data = "";
            while (!isEnd() && isNum(text.charAt(position))) {
                data += text.charAt(position);
                position++;
            }

            // A dot must be followed by a digit: 3.5 gives 3.5, while 3. throws ParseException.
            if (!isEnd() && text.charAt(position) == DOT) {
                data += ".";
                position++;
                if (isEnd() || !isNum(text.charAt(position))) {
                    throw new ParseException();
                }
                while (!isEnd() && isNum(text.charAt(position))) {
                    data += text.charAt(position);
                    position++;
                }
            }
            return ElementType.NUM;
        }
        // A leading dot reads as zero, so .5 gives 0.5.
        if (ch == DOT) {
            data = "0.";
            position++;
            if (isEnd() || !isNum(text.charAt(position))) {
                throw new ParseException();
            }
            while (!isEnd() && isNum(text.charAt(position))) {
                data += text.charAt(position);
                position++;
            }
            return ElementType.NUM;
        }
        // Any other character, such as a space, is a parse error.
        throw new ParseException();
    }

    public static boolean isNum(char ch) {
        return ch >= '0' && ch <= '9';
    }
}
