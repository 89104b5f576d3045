/*
 * Supplies the device printer and a barcode detector, both created by reflection from class names.
 * The printer is created once at class load, and only for the SUNMI edition; otherwise
 * getSunmiPrinter returns null. A failure in the static block surfaces as
 * ExceptionInInitializerError.
 */
package com.braredex.client.sunmi;

import com.braredex.client.Edition;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

public class SunmiFactory {
  private static SunmiPrinterInterface sunmiPrinter = null;

  static {
    try {
      if (Edition.getEdition() == Edition.SUNMI) {
        Class sunmiPrinterClass = Class.forName("com.braredex.client.sunmi.SunmiPrinter");
        sunmiPrinter = (SunmiPrinterInterface) sunmiPrinterClass.newInstance();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static SunmiPrinterInterface getSunmiPrinter() {
    return sunmiPrinter;
  }

  /**
   * Creates a new detector on every call, with no edition check.
   */
  public static Detector<Barcode> getSunmiDetector() {
    try {
      Class detectorClass = Class.forName("com.braredex.client.sunmi.ZXingBarcodeDetector");
      return (Detector<Barcode>) detectorClass.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
