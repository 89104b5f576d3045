/*
 * Checks weight-label parsing by storing the detection unit and custom positions in the app's
 * shared SettingsStorage, then calling the static WeightBarcodeDetector.parse and comparing the
 * returned item code and weight. Each parse reads whatever settings are stored at that moment, so
 * every case sets the unit first through the parse helper. Custom positions are also checked
 * directly through parseCustomSettings, which turns a 1-based "from-to" text into a FromTo.
 */
package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braredex.client.AppTestRunner;
import com.braredex.client.PosApplication;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.SettingsStorage.BarcodeWeightType;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;

/** Weight labels: "2", two digits, item code in 3-7, weight in 8-12 (1-based), check digit. */
@RunWith(AppTestRunner.class)
public class WeightBarcodeDetectorTest {

    /**
     * With the default positions, digits 3-7 give the item code "00011" and digits 8-12 give the
     * raw weight "00370".
     */
    private static final String LABEL = "2100011003709";

    @Test
    public void weightIsScaledByChosenUnit() {
        // With detection set to none, even a well-formed label gives no result.
        assertNull(parse(BarcodeWeightType.none, LABEL));
        // The raw weight 370 is divided by the chosen unit: 370 / 1000 = 0.370 here, and 3.70 for
        // weight100.
        assertWeight(BarcodeWeightType.weight1000, LABEL, "00011", "0.370");
        assertWeight(BarcodeWeightType.weight100, LABEL, "00011", "3.70");
        assertWeight(BarcodeWeightType.weight10, LABEL, "00011", "37.00");
        assertWeight(BarcodeWeightType.weight, LABEL, "00011", "370");
    }

    @Test
    public void twelveDigitLabelIsReadOneDigitEarlier() {
        // One digit fewer shifts both fields left: in "200011003707" the code is digits 2-6 and
        // the weight digits 7-11, again "00011" and "00370".
        assertWeight(BarcodeWeightType.weight1000, "200011003707", "00011", "0.370");
        // Spaces around the label are expected to be stripped before its length is judged.
        assertWeight(BarcodeWeightType.weight1000, " " + LABEL + " ", "00011", "0.370");
    }

    @Test
    public void onlyLabelsStartingWithTwoOfTwelveOrThirteenDigitsAreRead() {
        // Rejected in turn: a first digit other than 2, eleven digits, fourteen digits, and a
        // letter among the digits.
        assertNull(parse(BarcodeWeightType.weight1000, "8590001000011"));
        assertNull(parse(BarcodeWeightType.weight1000, "21000110037"));
        assertNull(parse(BarcodeWeightType.weight1000, "21000110037091"));
        assertNull(parse(BarcodeWeightType.weight1000, "21000110A3709"));
    }

    @Test
    public void customPositionsApplyOnlyWhenOnAndValid() {
        SettingsStorage settings = PosApplication.get().getSettingsStorage();
        settings.setCustomCodePosition("1-5");
        settings.setCustomWeightPosition("6-10");
        // The positions are stored but the custom flag is still off, so the default positions
        // still apply.
        assertWeight(BarcodeWeightType.weight1000, LABEL, "00011", "0.370");

        settings.setBarcodeWeightCustom(true);
        // Custom ranges 1-5 and 6-10 read "21000" and "11003", and 11003 / 1000 = 11.003.
        assertWeight(BarcodeWeightType.weight1000, LABEL, "21000", "11.003");

        // An invalid position falls back to the default for that part only.
        settings.setCustomCodePosition("0-5");
        assertWeight(BarcodeWeightType.weight1000, LABEL, "00011", "11.003");
    }

    @Test
    public void customPositionMustLieInOneToTwelveAscending() {
        // Spaces around the numbers are accepted; "3-7" yields from 2 and to 7, a zero-based start
        // with an end left as given.
        WeightBarcodeDetector.FromTo fromTo = WeightBarcodeDetector.parseCustomSettings(" 3 - 7 ");
        assertEquals(2, fromTo.getFrom());
        assertEquals(7, fromTo.getTo());
        // Each of these is rejected: descending or equal bounds, a bound outside 1 to 12, a third
        // part, or a part that is not a number.
        assertNull(WeightBarcodeDetector.parseCustomSettings("7-3"));
        assertNull(WeightBarcodeDetector.parseCustomSettings("5-5"));
        assertNull(WeightBarcodeDetector.parseCustomSettings("0-5"));
        assertNull(WeightBarcodeDetector.parseCustomSettings("8-13"));
        assertNull(WeightBarcodeDetector.parseCustomSettings("3-7-9"));
        assertNull(WeightBarcodeDetector.parseCustomSettings("a-7"));
    }

    private static WeightBarcodeDetector.WeightBarcode parse(BarcodeWeightType type, String barcode) {
        PosApplication.get().getSettingsStorage().setBarcodeWeightDetectionType(type);
        return WeightBarcodeDetector.parse(barcode);
    }

    private static void assertWeight(BarcodeWeightType type, String barcode, String sku, String weight) {
        WeightBarcodeDetector.WeightBarcode result = parse(type, barcode);
        assertEquals(sku, result.getSku());
        // BigDecimal.equals also compares scale, so the expected text fixes the scale: "3.70" and
        // "3.7" would not match.
        assertEquals(new BigDecimal(weight), result.getWeight());
    }
}
