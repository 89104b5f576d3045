/*
 * Holds a private static BigDecimal constant equal to 100.
 */
package com.braredex.client.receipt.model;

import java.math.BigDecimal;

public class BigDecimalUtil {
	private static BigDecimal b100 = new BigDecimal(100);
}
