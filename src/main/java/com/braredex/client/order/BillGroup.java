/*
 * Represents one bill's group of orders. The key fields (name, number, type, state, customer, id)
 * are fixed at construction, while the order list is filled by its owner, as GroupOrderUtil does
 * through getOrders. isSameBill is the membership test that decides which group an incoming order
 * joins.
 */
package com.braredex.client.order;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.connector.info.order.Order;
import com.braredex.client.connector.info.order.OrderState;

import java.util.List;
import java.util.Objects;

public class BillGroup {
    private final String billName;
    private final int billNum;
    private final BillType billType;
    private final OrderState orderState;
    private final String customerName;
    private final BillId billId;
    private final List<Order> orders;

    public BillGroup(String billName, int billNum, BillType billType, OrderState orderState, String customerName, BillId billId, List<Order> orders) {
        this.billName = billName;
        this.billNum = billNum;
        this.billType = billType;
        this.orderState = orderState;
        this.customerName = customerName;
        this.billId = billId;
        this.orders = orders;
    }

    /**
     * When both sides carry a bill id, the order matches on id plus order state. If either id is
     * null, it matches only when number, name, type and state are all equal, so a group with a
     * null id can still take an order that has an id. Customer name is never compared.
     */
    public Boolean isSameBill(Order order) {
        if (billId != null && order.getBillId() != null) {
            if (!(billId.equals(order.getBillId()) &&
                    (getOrderState() == order.getOrderState()))) {
                return false;
            }
        } else {
            if (!(billNum == order.getBillNum() &&
                    Objects.equals(billName, order.getBillName()) &&
                    (billType == order.getBillType()) &&
                    (orderState == order.getOrderState()))) {
                return false;
            }
        }
        return true;
    }

    public String getBillName() {
        return billName;
    }

    public int getBillNum() {
        return billNum;
    }

    public BillType getBillType() {
        return billType;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public String getCustomerName() {
        return customerName;
    }

    public BillId getBillId() {
        return billId;
    }
}
