package cn.dorvovan.smartconnect.model;

/**
 * Body of transactionRegisterV2, sent as JSON.
 */
public class RegisterEntity {
    private PaymentMethod paymentMethod;

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
