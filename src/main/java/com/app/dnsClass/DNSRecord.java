package com.app.dnsClass;

/**
 * One answer record: its rdata.
 */
public class DNSRecord {

    public byte[] Data;

    DNSRecord(byte[] data) {
        Data = data;
    }
}
