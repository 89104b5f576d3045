/*
 * Immutable report on a storage device. It holds vendor and product details, total and used
 * capacity, a read-only flag, and a usage percentage derived from the two capacities.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

public class NDStorageInfoResult {

    private final String vendorName;
    private final String productName;
    private final String productVersion;
    private final String productSerialNumber;
    private final Long capacityTotal;
    private final Long capacityUsed;
    private final Boolean readOnly;

    public NDStorageInfoResult(String vendorName, String productName, String productVersion,
                               String productSerialNumber, Long capacityTotal, Long capacityUsed, Boolean readOnly) {
        this.vendorName = vendorName;
        this.productName = productName;
        this.productVersion = productVersion;
        this.productSerialNumber = productSerialNumber;
        this.capacityTotal = capacityTotal;
        this.capacityUsed = capacityUsed;
        this.readOnly = readOnly;
    }

    public String getVendorName() { return vendorName; }
    public String getProductName() { return productName; }
    public String getProductVersion() { return productVersion; }
    public String getProductSerialNumber() { return productSerialNumber; }
    public Long getCapacityTotal() { return capacityTotal; }
    public Long getCapacityUsed() { return capacityUsed; }
    public Boolean getReadOnly() { return readOnly; }

    /**
     * Returns null when either capacity is null or the total is zero, which avoids unboxing a null
     * and dividing by zero. Multiplying by 100.0 turns the value into a double before the
     * division, so used 1 of total 3 gives 33.33… rather than the integer 33. The result is not
     * clamped, so used above total gives more than 100.
     */
    public Double getUsagePercentage() {
        if (capacityTotal == null || capacityUsed == null || capacityTotal == 0) {
            return null;
        }
        return (capacityUsed * 100.0) / capacityTotal;
    }

    @Override
    public String toString() {
        // The derived usage percentage is not included in this output.
        return "NDStorageInfoResult{" +
                "vendorName='" + vendorName + '\'' +
                ", productName='" + productName + '\'' +
                ", productVersion='" + productVersion + '\'' +
                ", productSerialNumber='" + productSerialNumber + '\'' +
                ", capacityTotal=" + capacityTotal +
                ", capacityUsed=" + capacityUsed +
                ", readOnly=" + readOnly +
                '}';
    }
}
