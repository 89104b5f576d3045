/*
 * Splits a flat order list into BillGroups. Groups keep the order in which their first member
 * appears, and each group keeps its orders in input order.
 */
package com.braredex.client.order;

import com.braredex.client.connector.info.order.Order;

import java.util.ArrayList;
import java.util.List;

public class GroupOrderUtil {

    public static List<BillGroup> groupOrders(List<Order> orders) {
        List<BillGroup> groups = new ArrayList<>();
        for (Order o : orders) {
            BillGroup group = null;
            // Linear scan: the order joins the first existing group whose isSameBill accepts it;
            // otherwise a new group is created, keyed on that order's fields.
            for (BillGroup g : groups) {
                if (g.isSameBill(o)) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new BillGroup(o.getBillName(),
                                      o.getBillNum(),
                                      o.getBillType(),
                                      o.getOrderState(),
                                      o.getCustomerName(),
                                      o.getBillId(),
                                      new ArrayList<>());
                groups.add(group);
            }
            group.getOrders().add(o);
        }

        return groups;
    }
}
