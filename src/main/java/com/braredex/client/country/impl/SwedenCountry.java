/*
 * Sweden profile that inherits all defaults and offers Swish, representation and gift card as
 * additional payment types.
 */
package com.braredex.client.country.impl;

import com.braredex.client.receipt.model.PaymentType;

import java.util.Arrays;
import java.util.List;

public class SwedenCountry extends DefaultCountry {

    @Override
    public List<String> getSupportedISO3Countries() {
        return Arrays.asList("SWE");
    }

    @Override
    public List<PaymentType> additionalPaymentTypes() {
        return Arrays.asList(PaymentType.SWISH, PaymentType.REPRESENTATION, PaymentType.GIFTCARD);
    }
}
