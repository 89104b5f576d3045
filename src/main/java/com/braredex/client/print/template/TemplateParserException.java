/*
 * Checked error raised when a template line cannot be parsed, with a message describing why.
 */
package com.braredex.client.print.template;

public class TemplateParserException extends Exception {

   public TemplateParserException(String message) {
      super(message);
   }

}
