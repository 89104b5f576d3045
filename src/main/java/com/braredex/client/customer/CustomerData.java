/*
 * Serializable pair of a customer id and a display name, held in final fields; CalculatorModel
 * stores it when a customer is attached to the sale in progress rather than to a stored receipt or
 * bill.
 */
package com.braredex.client.customer;

import com.braredex.client.connector.info.subject.CustomerId;

import java.io.Serializable;

public class CustomerData implements Serializable {
    private final CustomerId customerId;
    private final String customerName;

    public CustomerData(CustomerId customerId, String customerName) {
        this.customerId = customerId;
        this.customerName = customerName;
    }

    public CustomerId getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }
}
