package com.braredex.client.print.template.reader;

/**
 * Literal text in a line, printed as it is.
 */
public class TextSegment implements Segment {

   private final String text;

   public TextSegment(String text) {
      this.text = text;
   }

   public String getText() {
      return text;
   }
}
