/*
 * Tokenises an expression string backwards, from its last character to its first, returning one
 * token per getElement call. The characters for operators and M each map to a single token, and
 * digits are gathered right to left into data, which callers read after a NUM or VAR token. The
 * field position points at the next character to read, and -1 means the whole text has been
 * consumed.
 */
package com.braredex.client.selector;

import com.braredex.client.calculator.parser.LexAnalyzer;
import com.braredex.client.calculator.parser.ParseException;

public class BackLexAnalyzer {

    String text;
    int position = 0;
    String data;

    public BackLexAnalyzer(String text) {
        this.text = text;
        // Empty text gives -1 here, so the first getElement call returns END.
        this.position = text.length() - 1;
    }

    public String getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public boolean isEnd() {
        return this.position == -1;
    }

    public LexAnalyzer.ElementType getElement() throws ParseException {
        if (isEnd()) {
            return LexAnalyzer.ElementType.END;
        }
        char c = text.charAt(position);
        if (c == LexAnalyzer.MULTI) {
            position--;
            return LexAnalyzer.ElementType.MULTI;
        }
        if (c == LexAnalyzer.DIV) {
            position--;
            return LexAnalyzer.ElementType.DIV;
        }
        if (c == LexAnalyzer.PLUS) {
            position--;
            return LexAnalyzer.ElementType.PLUS;
        }
        if (c == LexAnalyzer.MINUS) {
            position--;
            return LexAnalyzer.ElementType.MINUS;
        }
        if (c == LexAnalyzer.M) {
            position--;
            // An M with no digits after it yields VAR with data set to null.
            data = null;
            return LexAnalyzer.ElementType.VAR;
        }

        // Digits are prepended because reading runs leftwards. For "M12", data becomes "2", then
        // "12", then M is reached and VAR is returned with "12". For "3.5", data becomes "5", then
        // ".5", then "3.5", and NUM is returned.
        if (isNum(c)) {
            data = "";
            while (!isEnd() && isNum(text.charAt(position))) {
                data = text.charAt(position) + data;
                position--;
            }

            if (isEnd()) {
                return LexAnalyzer.ElementType.NUM;
            }

            if (text.charAt(position) == LexAnalyzer.M) {
                position--;
                return LexAnalyzer.ElementType.VAR;
            }

            if (text.charAt(position) == LexAnalyzer.DOT) {
                data = '.' + data;
                position--;

                // A dot needs a digit on its left, so ".5" or "+.5" throws.
                if (isEnd() || !isNum(text.charAt(position))) {
                    throw new ParseException();
                }

                while (!isEnd() && isNum(text.charAt(position))) {
                    data = text.charAt(position) + data;
                    position--;
                }

            }

            return LexAnalyzer.ElementType.NUM;
        }

        // Any other character throws without moving position.
        throw new ParseException();
    }

    public static boolean isNum(char c) {
        return (c >= '0' && c <= '9');
    }
}
