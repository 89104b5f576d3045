/*
 * Print styles a template line can take, each tied to the exact, case-sensitive code written in
 * its brackets; parse returns the matching style or null when none matches.
 */
package com.braredex.client.print.template.reader;

public enum LineType {
   normal("n"),
   bold("b"),
   large("large"),
   centerLarge("center_large"),
   logo("logo"),
   qrCode("qrCode"),
   paymentQrCode("paymentQrCode"),
   ;

   String value;

   LineType(String value) {
      this.value = value;
   }

   public String getStr() {
      return value;
   }

   public static LineType parse(String str) {

      for (LineType lineType : LineType.values()) {
         if (lineType.getStr().equals(str)) {
            return lineType;
         }
      }

      return null;
   }
}
