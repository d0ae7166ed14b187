package com.app.provisioning;

public class Ipv4ToIpv6Wrapping {

    /**
     * The IPv4 address carried in the last 32 bits of an IPv6 address (64:ff9b::7f00:1 gives
     * 127.0.0.1), or null when the string holds none.
     */
    public static String unwrapIpv6ToIpv4(String ipv6) {
        String[] groups = ipv6.split("%")[0].split(":");
        if (groups.length < 3) {
            return null;
        }
        try {
            int high = Integer.parseInt(groups[groups.length - 2], 16);
            int low = Integer.parseInt(groups[groups.length - 1], 16);
            return (high >> 8) + "." + (high & 0xFF) + "." + (low >> 8) + "." + (low & 0xFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
