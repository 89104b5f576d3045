/*
 * Holds the printer escape-code string and the UTF-8 charset name for printing.
 */
package com.braredex.client.sunmi;

import java.nio.charset.StandardCharsets;

public class SunmiConstants {
  public final static String printerEscCodes = "1b;40;1c;43;ff";

  public final static String encoding = StandardCharsets.UTF_8.name();
}
