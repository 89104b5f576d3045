/*
 * Parses one template line into a TemplateReaderResult: a bracketed line type, then literal text
 * and brace-enclosed variable names. parseLine and the scanning helpers share one cursor, pos,
 * over the trimmed input; getChar throws at the end rather than reading past it.
 */
package com.braredex.client.print.template.reader;

import com.braredex.client.print.template.TemplateParserException;

import java.util.ArrayList;
import java.util.List;

public class TemplateReader {

   String data;
   int pos = 0;

   private TemplateReader(String data) {
      this.data = data.trim();
      pos = 0;
   }

   public static TemplateReader create(String data) {
      return new TemplateReader(data);
   }

   /**
    * pos is never reset, so a reader parses one line and a second call throws at once. Example:
    * "[b]Total: {  total}" yields bold, the text "Total: " and a right-aligned total of length 9.
    */
   public TemplateReaderResult parseLine() throws TemplateParserException {

      final List<Segment> segments = new ArrayList<>();

      if (getChar() != '[')
         throw new TemplateParserException("Missing start character '['");
      next();

      final LineType lineType = LineType.parse(parseLineType());
      if (lineType == null)
         throw new TemplateParserException("Invalid line type. Allowed values are: [n] [bold] [large] [logo] [center_large]");

      if (getChar() != ']')
         throw new TemplateParserException("Missing end character ']'");
      next();

      char c;

      while (!isEnd()) {
         c = getChar();
         if (c == '{') {
            next();

            String variableName = parseSimpleText();
            c = getChar();
            if (c != '}')
               throw new TemplateParserException("Unexpected character in variable section: " + c);
            next();

            TemplateVariable variable = TemplateVariable.parse(variableName.trim());

            if (variable == null)
               throw new TemplateParserException("Invalid variable name " + variableName.trim() + " Allowed values: " + TemplateVariable.getAll());

            LayoutType layoutType = LayoutType.center;

            // Alignment follows the padding: a name starting with a letter or digit is left, one
            // ending with one is right, and padding on both sides stays center. An empty or
            // all-space name already failed parse, so charAt(0) only sees text.
            if (isLetterOrDigit(variableName.charAt(0))) {
               layoutType = LayoutType.left;
            } else if (isLetterOrDigit(variableName.charAt(variableName.length() - 1))) {
               layoutType = LayoutType.right;
            }

            // Width includes both braces: "{total   }" gives 10.
            segments.add(new VariableSegment(variable, variableName.length() + 2, layoutType));
         } else if (c == '}') {
            throw new TemplateParserException("Unexpected character '}' outside variable section");
         } else {
            String text = parseGeneralText();
            segments.add(new TextSegment(text));
         }
      }

      return new TemplateReaderResult(lineType, segments);
   }

   private char getChar() throws TemplateParserException {
      if (isEnd())
         throw new TemplateParserException("Unexpected end of line");

      return data.charAt(pos);
   }

   private void next() {
      pos++;
   }

   private boolean isEnd() {
      return pos >= data.length();
   }

   /**
    * Accepts spaces and underscores; running off the end throws, so an unclosed brace fails with
    * "Unexpected end of line".
    */
   private String parseSimpleText() throws TemplateParserException {

      StringBuilder sb = new StringBuilder();
      char c = getChar();

      while (isLetterOrDigit(c) || c == ' ' || c == '_') {
         sb.append(c);
         next();

         c = getChar();
      }

      return sb.toString();
   }

   private String parseLineType() throws TemplateParserException {

      StringBuilder sb = new StringBuilder();
      char c = getChar();

      while (isLetterOrDigit(c) || c == '_') {
         sb.append(c);
         next();

         c = getChar();
      }

      return sb.toString();
   }

   /**
    * Stops quietly at end of input; a '}' it stops on is then rejected by parseLine.
    */
   private String parseGeneralText() throws TemplateParserException {
      final StringBuilder sb = new StringBuilder();

      while (!isEnd()) {
         char c = getChar();
         if (c == '{' || c == '}') {
            break;
         }
         sb.append(c);
         next();
      }

      return sb.toString();
   }

   /**
    * ASCII only, so any other letter ends a name or line type.
    */
   private static boolean isLetterOrDigit(char c) {
      return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
   }

}
