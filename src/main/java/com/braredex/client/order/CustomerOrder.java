/*
 * Holds one tile for the customer order board: a bill number and timestamp fixed at creation, plus
 * a finished flag, which is the only field that can change afterwards.
 */
package com.braredex.client.order;

public class CustomerOrder {
    private final int billNumber;
    private final long timestamp;
    private boolean finished;

    public CustomerOrder(int billNumber, long timestamp, boolean finished) {
        this.billNumber = billNumber;
        this.timestamp = timestamp;
        this.finished = finished;
    }

    public int getBillNumber() {
        return billNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
