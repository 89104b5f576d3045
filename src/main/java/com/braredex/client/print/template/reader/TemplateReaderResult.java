/*
 * Parsed form of one template line: its style and ordered segments. The list passed in is stored
 * and returned as is, without a copy.
 */
package com.braredex.client.print.template.reader;

import java.util.List;

public class TemplateReaderResult {

   private final LineType lineType;

   private final List<Segment> segments;

   public TemplateReaderResult(LineType lineType, List<Segment> segments) {

      this.lineType = lineType;
      this.segments = segments;
   }

   public LineType getLineType() {
      return lineType;
   }

   public List<Segment> getSegments() {
      return segments;
   }
}
