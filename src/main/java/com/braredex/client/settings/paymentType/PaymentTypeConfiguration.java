/*
 * Holds which payment type, if any, fills each of six button slots, arranged as three lines with a
 * left and a right slot, and converts that layout to and from a JSON string. Instances are never
 * changed after construction. Factory methods build a standard or an empty layout. Lookups by line
 * and side feed the colour, title and enabled checks, and shrink moves lines up past empty first
 * lines. A null slot means no button.
 */
package com.braredex.client.settings.paymentType;

import android.content.Context;

import androidx.annotation.Nullable;

import com.braredex.client.receipt.model.PaymentType;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeConfiguration {
    private final PaymentType left1;
    private final PaymentType left2;
    private final PaymentType left3;
    private final PaymentType right1;
    private final PaymentType right2;
    private final PaymentType right3;

    public PaymentTypeConfiguration(
            PaymentType left1, PaymentType left2, PaymentType left3,
            PaymentType right1, PaymentType right2, PaymentType right3
    ) {
        this.left1 = left1;
        this.left2 = left2;
        this.left3 = left3;
        this.right1 = right1;
        this.right2 = right2;
        this.right3 = right3;
    }

    public static PaymentTypeConfiguration createStandard(boolean isCryptoEnabled, boolean showBank) {
        return new PaymentTypeConfiguration(
                PaymentType.CASH,
                showBank ? PaymentType.BANK : null,
                null,
                PaymentType.CARD,
                isCryptoEnabled ? PaymentType.CRYPTO : null,
                null
        );
    }

    public static PaymentTypeConfiguration createEmpty() {
        return new PaymentTypeConfiguration(
                null, null, null,
                null, null, null
        );
    }

    /**
     * Null slots are passed as null, and org.json's put removes the key for a null value.
     * deserialize then reads the missing key back as null.
     */
    public String serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("left1", toDbValue(left1));
            jsonObject.put("left2", toDbValue(left2));
            jsonObject.put("left3", toDbValue(left3));
            jsonObject.put("right1", toDbValue(right1));
            jsonObject.put("right2", toDbValue(right2));
            jsonObject.put("right3", toDbValue(right3));

            return jsonObject.toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so callers need no handler.
            throw new RuntimeException(e);
        }
    }

    public static PaymentTypeConfiguration deserialize(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new PaymentTypeConfiguration(
                    fromDbValue(jsonObject, "left1"),
                    fromDbValue(jsonObject, "left2"),
                    fromDbValue(jsonObject, "left3"),
                    fromDbValue(jsonObject, "right1"),
                    fromDbValue(jsonObject, "right2"),
                    fromDbValue(jsonObject, "right3")
            );
        } catch (JSONException e) {
            // A string that is not a JSON object surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static String toDbValue(PaymentType paymentType) {
        return paymentType != null ? paymentType.toDbValue() : null;
    }

    private static PaymentType fromDbValue(JSONObject jsonObject, String name) throws JSONException {
        // A missing key gives null; a present value is mapped through PaymentType.fromDbValue.
        return !jsonObject.has(name) ? null : PaymentType.fromDbValue(jsonObject.getString(name));
    }

    public int getColor(int line, boolean isLeft) {
        PaymentType paymentType = getPaymentType(line, isLeft);

        return paymentType.getColor();
    }

    public String getTitle(Context context, int line, boolean isLeft) {
        PaymentType paymentType = getPaymentType(line, isLeft);

        return context.getResources().getString(paymentType.getButtonResourceId());
    }

    @Nullable
    public PaymentType getPaymentType(int line, boolean isLeft) {
        switch (line) {
            case 1:
                return isLeft ? this.left1 : this.right1;
            case 2:
                return isLeft ? this.left2 : this.right2;
            case 3:
                return isLeft ? this.left3 : this.right3;
            default:
                return this.left1;
        }
    }

    public boolean isEnabled(int line, boolean isLeft) {
        return getPaymentType(line, isLeft) != null;
    }

    public boolean isEnabledLine(int line) {
        return isEnabled(line, true) || isEnabled(line, false);
    }

    public PaymentTypeConfiguration shrink() {
        if (!isEmpty() && this.left1 == null && this.right1 == null) {
            return new PaymentTypeConfiguration(
                    this.left2, this.left3, null,
                    this.right2, this.right3, null
            ).shrink();
        }

        return this;
    }

    public boolean isEmpty() {
        return (this.left1 == null && this.left2 == null && this.left3 == null
                && this.right1 == null && this.right2 == null && this.right3 == null);
    }

}
