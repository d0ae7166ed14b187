package com.app.dnsClass;

import java.util.ArrayList;

/**
 * A DNS answer: the records of its answer section that are of the type asked for.
 */
public class DNSHeader {

    public ArrayList<DNSRecord> ANRecord = new ArrayList<DNSRecord>();
}
