package cn.dorvovan.smartconnect.model;

/**
 * Payment method of a registered transaction. Sent by name inside the register JSON.
 */
public enum PaymentMethod {
    CARD
}
