/*
 * Immutable description of the identity behind a cash register. It holds the identifiers dic, ico
 * and icdph, a full corporate name, an OrganizationUnit and a PhysicalAddress. The nested
 * OrganizationUnit carries its own cash register code, a CashRegisterType and a second
 * PhysicalAddress, so one identity can hold two addresses. Objects are built through constructors
 * and read only through getters, and toString joins the nested toString outputs for logging.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

public class NDIdentity {

    /**
     * dic, ico and icdph are stored as given, with no format checks, and each may be null.
     */
    private final String dic;
    private final String ico;
    private final String icdph;
    private final String corporateBodyFullName;
    /**
     * Both references are stored as passed rather than copied. Either may be null, which toString
     * prints as null.
     */
    private final OrganizationUnit organizationUnit;
    private final PhysicalAddress physicalAddress;

    public NDIdentity(String dic, String ico, String icdph, String corporateBodyFullName,
                      OrganizationUnit organizationUnit, PhysicalAddress physicalAddress) {
        this.dic = dic;
        this.ico = ico;
        this.icdph = icdph;
        this.corporateBodyFullName = corporateBodyFullName;
        this.organizationUnit = organizationUnit;
        this.physicalAddress = physicalAddress;
    }

    public String getDic() { return dic; }
    public String getIco() { return ico; }
    public String getIcdph() { return icdph; }
    public String getCorporateBodyFullName() { return corporateBodyFullName; }
    public OrganizationUnit getOrganizationUnit() { return organizationUnit; }
    public PhysicalAddress getPhysicalAddress() { return physicalAddress; }

    @Override
    public String toString() {
        return "NDIdentity{" +
                "dic='" + dic + '\'' +
                ", ico='" + ico + '\'' +
                ", icdph='" + icdph + '\'' +
                ", corporateBodyFullName='" + corporateBodyFullName + '\'' +
                ", organizationUnit=" + organizationUnit +
                ", physicalAddress=" + physicalAddress +
                '}';
    }

    /**
     * The two register kinds an OrganizationUnit can report. toString on a constant yields its
     * name, for example Portable.
     */
    public enum CashRegisterType {

        Standard,
        Portable
    }

    /**
     * Static nested class, so it can be created without an NDIdentity instance, as in new
     * NDIdentity.OrganizationUnit(...).
     */
    public static class OrganizationUnit {
        private final String cashRegisterCode;
        private final CashRegisterType cashRegisterType;
        /**
         * A wrapper Boolean, so it has three states: true, false, and null when not supplied.
         */
        private final Boolean hasRegistrationException;
        private final String organizationUnitName;
        /**
         * This address is separate from the one held by the enclosing NDIdentity; the two may
         * differ or be the same object.
         */
        private final PhysicalAddress physicalAddress;

        public OrganizationUnit(String cashRegisterCode, CashRegisterType cashRegisterType, Boolean hasRegistrationException,
                                String organizationUnitName, PhysicalAddress physicalAddress) {
            this.cashRegisterCode = cashRegisterCode;
            this.cashRegisterType = cashRegisterType;
            this.hasRegistrationException = hasRegistrationException;
            this.organizationUnitName = organizationUnitName;
            this.physicalAddress = physicalAddress;
        }

        public String getCashRegisterCode() { return cashRegisterCode; }
        public CashRegisterType getCashRegisterType() { return cashRegisterType; }
        public Boolean getHasRegistrationException() { return hasRegistrationException; }
        public String getOrganizationUnitName() { return organizationUnitName; }
        public PhysicalAddress getPhysicalAddress() { return physicalAddress; }

        @Override
        public String toString() {
            // cashRegisterType and hasRegistrationException print unquoted, and physicalAddress
            // expands through PhysicalAddress.toString.
            return "OrganizationUnit{" +
                    "cashRegisterCode='" + cashRegisterCode + '\'' +
                    ", cashRegisterType=" + cashRegisterType +
                    ", hasRegistrationException=" + hasRegistrationException +
                    ", organizationUnitName='" + organizationUnitName + '\'' +
                    ", physicalAddress=" + physicalAddress +
                    '}';
        }
    }

    /**
     * Every part here, including propertyRegistrationNumber, is a String, unlike the Integer in
     * LocalityAddress, so moving a value between the two needs parsing or formatting. This class
     * has no JSON mapping.
     */
    public static class PhysicalAddress {
        private final String country;
        private final String streetName;
        private final String municipality;
        private final String buildingNumber;
        private final String propertyRegistrationNumber;
        private final String postalCode;

        public PhysicalAddress(String country, String streetName, String municipality, String buildingNumber,
                               String propertyRegistrationNumber, String postalCode) {
            this.country = country;
            this.streetName = streetName;
            this.municipality = municipality;
            this.buildingNumber = buildingNumber;
            this.propertyRegistrationNumber = propertyRegistrationNumber;
            this.postalCode = postalCode;
        }

        public String getCountry() { return country; }
        public String getStreetName() { return streetName; }
        public String getMunicipality() { return municipality; }
        public String getBuildingNumber() { return buildingNumber; }
        public String getPropertyRegistrationNumber() { return propertyRegistrationNumber; }
        public String getPostalCode() { return postalCode; }

        @Override
        public String toString() {
            // Every field is quoted, so a null part prints as 'null' inside quotes.
            return "PhysicalAddress{" +
                    "country='" + country + '\'' +
                    ", streetName='" + streetName + '\'' +
                    ", municipality='" + municipality + '\'' +
                    ", buildingNumber='" + buildingNumber + '\'' +
                    ", propertyRegistrationNumber='" + propertyRegistrationNumber + '\'' +
                    ", postalCode='" + postalCode + '\'' +
                    '}';
        }
    }
}
