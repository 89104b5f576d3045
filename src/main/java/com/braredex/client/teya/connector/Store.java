package com.braredex.client.teya.connector;

/**
 * A store of the merchant account. The address is null when absent.
 */
public class Store {
    private final String id;
    private final String name;
    private final Address address;

    public Store(String id, String name, Address address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
