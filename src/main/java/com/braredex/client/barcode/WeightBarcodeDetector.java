/*
 * Splits weighed-item barcodes of 13 or 12 digits that start with "2" into an item code and a
 * weight. It uses fixed default positions or custom ranges from settings, and scales the weight by
 * the configured BarcodeWeightType. parse returns null when weight detection is none, when the
 * length or prefix does not fit, or when the weight digits are not a number. toWeightCore returns
 * only the code from the same positions. Settings are read again on each call, so changes apply to
 * the next barcode.
 */
package com.braredex.client.barcode;

import com.braredex.client.PosApplication;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * for example 2100011003709
 */
public class WeightBarcodeDetector {


    public static class WeightBarcode {

        private final String sku;
        private final BigDecimal weight;

        public WeightBarcode(String sku, BigDecimal weight) {
            this.sku = sku;
            this.weight = weight;
        }

        public String getSku() {
            return sku;
        }

        public BigDecimal getWeight() {
            return weight;
        }
    }


    /**
     * Truncates with RoundingMode.DOWN. For raw 370, weight1000 gives 0.370, weight100 gives 3.70,
     * weight10 gives 37.00 and weight gives 370.
     */
    private static BigDecimal toWeight(BigDecimal raw, SettingsStorage.BarcodeWeightType weightType) {
        switch (weightType) {
            case weight1000:
                return raw.divide(new BigDecimal("1000"), 3, RoundingMode.DOWN);
            case weight100:
                return raw.divide(new BigDecimal("100"), 2, RoundingMode.DOWN);
            case weight10:
                return raw.divide(new BigDecimal("10"), 2, RoundingMode.DOWN);
            case weight:
                return raw;
            case none:
            default:
                return BigDecimal.ZERO;
        }
    }


    public static WeightBarcode parse(String barcode) {
        if (barcode == null) {
            return null;
        }
        SettingsStorage.BarcodeWeightType weightType = PosApplication.get().getSettingsStorage().getBarcodeWeightDetectionType();
        if (weightType == SettingsStorage.BarcodeWeightType.none) {
            // barcode weight detection disabled
            return null;
        }
        // Trimmed before the length test so surrounding whitespace, such as a line ending, does
        // not change which layout applies.
        barcode = barcode.trim();
        if (barcode.length() == 13) {

            // With the defaults, 2100011003709 gives the code substring(2, 7) = 00011 and the
            // weight substring(7, 12) = 00370, which BigDecimal reads as 370.
            FromTo codePosition = getCodePosition(2, 7);
            FromTo weightPosition = getWeightPosition(7, 12);

            if (barcode.startsWith("2")) {
                String sku = barcode.substring(codePosition.getFrom(), codePosition.getTo());
                String weight = barcode.substring(weightPosition.getFrom(), weightPosition.getTo());

                try {
                    BigDecimal weightValue = new BigDecimal(weight);
                    return new WeightBarcode(sku, toWeight(weightValue, weightType));
                } catch (NumberFormatException ignored) {
                }
            }
        } else if (barcode.length() == 12) {
            // The 12-digit layout takes both fields one position further left; custom ranges, when
            // set, replace the defaults of both layouts alike.
            FromTo codePosition = getCodePosition(1, 6);
            FromTo weightPosition = getWeightPosition(6, 11);
            if (barcode.startsWith("2")) {
                String sku = barcode.substring(codePosition.getFrom(), codePosition.getTo());
                String weight = barcode.substring(weightPosition.getFrom(), weightPosition.getTo());

                try {
                    BigDecimal weightValue = new BigDecimal(weight);
                    return new WeightBarcode(sku, toWeight(weightValue, weightType));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Unlike parse, it neither trims nor checks the weight detection setting; input of exactly
     * five characters is returned unchanged.
     */
    public static String toWeightCore(String barcode) {
        if (barcode.length() == 13) {

            FromTo codePosition = getCodePosition(2, 7);

            if (barcode.startsWith("2")) {
                return barcode.substring(codePosition.getFrom(), codePosition.getTo());
            }
        } else if (barcode.length() == 12) {
            FromTo codePosition = getCodePosition(1, 6);
            if (barcode.startsWith("2")) {
                return barcode.substring(codePosition.getFrom(), codePosition.getTo());
            }
        } else if (barcode.length() == 5) {
            return barcode;
        }
        return null;
    }

    /**
     * The custom flag and range are read on every call; an invalid custom range falls back to the
     * default.
     */
    private static FromTo getCodePosition(int defaultFrom, int defaultTo) {
        FromTo custom = null;
        if (PosApplication.get().getSettingsStorage().getBarcodeWeightCustom()) {
            custom = parseCustomSettings(PosApplication.get().getSettingsStorage().getCustomCodePosition());
        }
        if (custom != null) {
            return custom;
        }
        return new FromTo(defaultFrom, defaultTo);
    }

    private static FromTo getWeightPosition(int defaultFrom, int defaultTo) {
        FromTo custom = null;
        if (PosApplication.get().getSettingsStorage().getBarcodeWeightCustom()) {
            custom = parseCustomSettings(PosApplication.get().getSettingsStorage().getCustomWeightPosition());
        }
        if (custom != null) {
            return custom;
        }
        return new FromTo(defaultFrom, defaultTo);
    }

    public static FromTo parseCustomSettings(String settings) {
        String[] a = settings.split("-");
        if (a.length == 2) {
            try {
                int sFrom = Integer.parseInt(a[0].trim());
                int sTo = Integer.parseInt(a[1].trim());
                // Positions are 1-based and inclusive, limited to 1 through 12, with the start
                // before the end; position 13 of a 13-digit barcode can never be chosen.
                if (sFrom >= 1 && sFrom <= 12 && sTo >= 1 && sTo <= 12 && sFrom < sTo) {
                    // For "3-7" this gives FromTo(2, 7), the half-open range substring expects for
                    // digits 3 to 7; "7-7", "0-5" or "3-7-9" give null.
                    return new FromTo(sFrom - 1, sTo);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Half-open range of 0-based string indices, passed straight to substring.
     */
    public static class FromTo {
        int from;
        int to;

        public FromTo(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
    }
}
