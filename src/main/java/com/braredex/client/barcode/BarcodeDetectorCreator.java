/*
 * Picks a barcode detector for the running edition: SUNMI and BESTSERON editions use
 * SunmiFactory's detector, and all other editions build a Play Services vision detector.
 */
package com.braredex.client.barcode;

import android.content.Context;

import com.braredex.client.Edition;
import com.braredex.client.sunmi.SunmiFactory;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class BarcodeDetectorCreator {
    public static Detector<Barcode> createBarcodeDetector(Context context){
        if(Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON){
            return SunmiFactory.getSunmiDetector();
        }else{
            // The application context keeps the detector from holding the caller's context, such
            // as an Activity.
            return new BarcodeDetector.Builder(context.getApplicationContext())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }
    }
}
