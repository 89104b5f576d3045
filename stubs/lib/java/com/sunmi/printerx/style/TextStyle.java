// Stands for TextStyle of the SUNMI printer SDK com.sunmi.printerx, which no registry serves: text
// size and bold of the lines printed with LineApi.
package com.sunmi.printerx.style;

public class TextStyle {
    private int textSize = 24;
    private boolean bold = false;

    public static TextStyle getStyle() {
        return new TextStyle();
    }

    public TextStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextStyle enableBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }
}
