/*
 * Holds three decimal loyalty values (points gained, points used, discount) in final fields,
 * exactly as passed, null included; BigDecimal is serializable, so the whole object can go through
 * Java serialization.
 */
package com.braredex.client.connector.info;

import java.io.Serializable;
import java.math.BigDecimal;

public class LoyaltySettings implements Serializable {

    private final BigDecimal pointsGain;
    private final BigDecimal pointsUse;
    private final BigDecimal discount;

    public LoyaltySettings(BigDecimal pointsGain, BigDecimal pointsUse, BigDecimal discount) {
        this.pointsGain = pointsGain;
        this.pointsUse = pointsUse;
        this.discount = discount;
    }

    public BigDecimal getPointsGain() {
        return pointsGain;
    }

    public BigDecimal getPointsUse() {
        return pointsUse;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
