/*
 * Creates the printer once, when the class loads, by reflectively instantiating IcodPrinterImpl
 * only when the edition is ICOD. getIcodPrinter otherwise returns null, and any failure while
 * loading aborts initialization of this class.
 */
package com.braredex.client.icod;

import com.braredex.client.Edition;

public class IcodFactory {

    private static IcodPrinterInterface icodPrinter = null;

    static {
        try {
            if (Edition.getEdition() == Edition.ICOD) {
                icodPrinter = (IcodPrinterInterface) Class.forName("com.braredex.client.icod.IcodPrinterImpl").newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static IcodPrinterInterface getIcodPrinter() {
        return icodPrinter;
    }
}
