/*
 * Horizontal alignment of a placeholder's value within its template width.
 */
package com.braredex.client.print.template.reader;

public enum LayoutType {
   left,
   center,
   right,
   ;
}
