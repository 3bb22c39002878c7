package com.ali.unit.rule.util;

import java.util.LinkedHashSet;
import java.util.Set;

/** The addresses of a CIDR range ("a.b.c.d/n"; a bare address is "/32"). */
public class ApacheSubnetUtils {

    private final long network;
    private final int prefixLength;

    public ApacheSubnetUtils(String cidr) {
        String[] addressAndLength = cidr.trim().split("/");
        prefixLength = addressAndLength.length == 2 ? Integer.parseInt(addressAndLength[1].trim()) : 32;
        if (prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Not a CIDR range: " + cidr);
        }
        String[] octets = addressAndLength[0].trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not a CIDR range: " + cidr);
        }
        long address = 0;
        for (String octet : octets) {
            address = (address << 8) | Integer.parseInt(octet);
        }
        network = prefixLength == 0 ? 0 : address & (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }

    /**
     * The dotted prefixes, whole octets long, that make up the range: "a.b.c" for a /24, "a.b.c"
     * and "a.b.c+1" for a /23, each address of a /30.
     */
    public Set<String> getIPPrefixs() {
        int octets = Math.max(1, (prefixLength + 7) / 8);
        long first = network >> (32 - 8 * octets);
        long count = 1L << (8 * octets - Math.max(prefixLength, 0));
        Set<String> prefixes = new LinkedHashSet<>();
        for (long prefix = first; prefix < first + count; prefix++) {
            StringBuilder dotted = new StringBuilder();
            for (int i = octets - 1; i >= 0; i--) {
                dotted.append((prefix >> (8 * i)) & 0xFF).append(i > 0 ? "." : "");
            }
            prefixes.add(dotted.toString());
        }
        return prefixes;
    }
}
