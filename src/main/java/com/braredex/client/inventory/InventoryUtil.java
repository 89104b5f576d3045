/*
 * Shows a signed quantity with its unit in a TextView, using the app's decimal format, and colors
 * it by sign: negative, positive, or the normal text color for zero.
 */
package com.braredex.client.inventory;

import android.content.res.Resources;
import android.widget.TextView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class InventoryUtil {

    public static void quantitySet(TextView quantityView, Resources resources, BigDecimal quantity, String unit) {
        NumberFormat numberFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        // Only positive values get an explicit plus. A negative value's minus comes from the
        // formatter and zero has none, so 5 shows as "+5" followed by a space and the unit.
        String changeSign = "";
        if (quantity.compareTo(BigDecimal.ZERO) > 0) {
            changeSign = "+";
        }

        quantityView.setText(changeSign + numberFormat.format(quantity) + " " + unit);

        if (quantity.compareTo(BigDecimal.ZERO) < 0) {
            quantityView.setTextColor(resources.getColor(R.color.negative));
        } else if (quantity.compareTo(BigDecimal.ZERO) > 0) {
            quantityView.setTextColor(resources.getColor(R.color.positive));
        } else {
            quantityView.setTextColor(resources.getColor(R.color.colorText));
        }
    }
}
