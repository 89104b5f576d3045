/*
 * A parsed placeholder: the variable it names, its width counting both braces, and the alignment
 * inferred from where its padding spaces sit.
 */
package com.braredex.client.print.template.reader;

public class VariableSegment implements Segment {

   private final TemplateVariable templateVariable;
   private final int length;
   private final LayoutType layoutType;

   public VariableSegment(TemplateVariable templateVariable, int length, LayoutType layoutType) {

      this.templateVariable = templateVariable;
      this.length = length;
      this.layoutType = layoutType;
   }

   public TemplateVariable getTemplateVariable() {
      return templateVariable;
   }

   public int getLength() {
      return length;
   }

   public LayoutType getLayoutType() {
      return layoutType;
   }
}
