package com.braredex.client.print.template.reader;

import java.util.List;

/**
 * One parsed line: its line type and its segments in template order, stored as given.
 */
public class TemplateReaderResult {

   private final LineType fontType;

   private final List<Segment> segments;

   public TemplateReaderResult(LineType fontType, List<Segment> segments) {

      this.fontType = fontType;
      this.segments = segments;
   }

   public LineType getLineType() {
      return fontType;
   }

   public List<Segment> getSegments() {
      return segments;
   }
}
