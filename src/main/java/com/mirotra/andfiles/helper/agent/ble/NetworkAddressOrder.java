/*
 * Filters and orders addresses into the string list that orderedAddressesOf returns, keeping input
 * order within each family.
 */
package com.mirotra.andfiles.helper.agent.ble;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class NetworkAddressOrder {
    private NetworkAddressOrder() { }

    /** IPv4 before globally routable IPv6; loopback/link-local/ULA excluded. */
    public static List<String> order(List<InetAddress> addresses) {
        List<String> v4 = new ArrayList<>();
        List<String> v6 = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (address == null || address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
            if (address instanceof Inet4Address) {
                v4.add(address.getHostAddress());
            } else if (address instanceof Inet6Address && isGlobalIpv6((Inet6Address) address)) {
                v6.add(address.getHostAddress());
            }
        }
        v4.addAll(v6);
        return v4;
    }

    public static boolean isGlobalIpv6(Inet6Address address) {
        byte[] bytes = address.getAddress();
        // ULA is fc00::/7: masking the first byte with 0xfe maps both 0xfc and 0xfd to 0xfc, so
        // fd12:: is excluded. Site-local fec0::/10 is excluded separately by isSiteLocalAddress.
        boolean ula = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        return !address.isAnyLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress()
                && !address.isSiteLocalAddress()
                && !address.isMulticastAddress()
                && !ula;
    }
}
