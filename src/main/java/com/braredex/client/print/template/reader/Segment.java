/*
 * Marker type for the parts of a parsed line: text or variable.
 */
package com.braredex.client.print.template.reader;

public interface Segment {

}
