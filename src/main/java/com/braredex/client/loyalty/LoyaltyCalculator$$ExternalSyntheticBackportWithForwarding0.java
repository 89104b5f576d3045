/*
 * An empty final class with no fields or methods.
 */
package com.braredex.client.loyalty;

public final class LoyaltyCalculator$$ExternalSyntheticBackportWithForwarding0 {
}
