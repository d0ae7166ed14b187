package com.app.provisioning;

public class ConfigurationConstants {

    public enum RequestType {
        PROV, BALANCE
    }

    /**
     * DNS_EX: a request to an address from the DNS, retried by resolving again;
     * NO_DNS_EX: one to the stored address.
     */
    public enum ExceptionType {
        DNS_EX, NO_DNS_EX
    }
}
