/*
 * Turns a list of network views into an ordered, capped list of endpoints. A view is dropped if
 * its interface name starts with "rmnet". Otherwise kindOf classifies it, and its addresses go
 * into one of four buckets: WiFi IPv4, WiFi IPv6, tunnel or cellular. The buckets are merged in
 * that order with duplicates and empty addresses dropped. capReservingTunnel then trims the result
 * to eight entries, keeping one tunnel endpoint if any existed. All methods are static and keep no
 * state between calls.
 */
package com.mirotra.andfiles.helper.agent.ble;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 仅列出本端物理可达的候选端点：不做 reachable 探测，也不监听本地服务；WiFi 为主，蜂窝备用。
 */
public final class EndpointEnumerator {

    /**
     * Snapshot of one network as the caller sees it; enumerate and kindOf read only these fields.
     */
    public static final class NetworkView {
        public final boolean vpn;
        public final boolean wifi;
        /** 是否来自蜂窝 Network 能力位；false 时退化为接口名判定（见 kindOf）。 */
        public final boolean cellular;
        public final String interfaceName;
        public final List<InetAddress> addresses;

        public NetworkView(boolean vpn, boolean wifi, boolean cellular, String interfaceName, List<InetAddress> addresses) {
            this.vpn = vpn;
            this.wifi = wifi;
            this.cellular = cellular;
            this.interfaceName = interfaceName;
            // A null address list becomes an empty one so enumerate can loop without checks; a
            // non-null list is kept as given, not copied.
            this.addresses = addresses == null ? new ArrayList<InetAddress>() : addresses;
        }
    }

    /** 端点类型：0 = WiFi，1 = 隧道，2 = 蜂窝/其他。 */
    static int kindOf(NetworkView v) {
        // Flags win over the name, and vpn is tested first, so a view marked both vpn and wifi
        // counts as a tunnel. Name prefixes decide only when all three flags are false.
        if (v.vpn) return 1;
        if (v.wifi) return 0;
        if (v.cellular) return 2;
        String name = v.interfaceName;
        if (name != null) {
            if (name.startsWith("tun") || name.startsWith("utun") || name.startsWith("ppp")) {
                return 1;
            }
            if (name.startsWith("wlan")) {
                return 0;
            }
        }
        return 2;
    }

    static boolean isCellularNatInterface(String name) {
        return name != null && name.startsWith("rmnet");
    }

    public static List<AgentBluetoothProtocol.Endpoint> enumerate(List<NetworkView> views) {
        List<AgentBluetoothProtocol.Endpoint> wifi = new ArrayList<>();
        List<AgentBluetoothProtocol.Endpoint> wifiIpv6 = new ArrayList<>();
        List<AgentBluetoothProtocol.Endpoint> tunnel = new ArrayList<>();
        List<AgentBluetoothProtocol.Endpoint> cellular = new ArrayList<>();
        if (views != null) {
            for (NetworkView view : views) {
                // Views on "rmnet" interfaces are skipped before classification, whatever their
                // flags say.
                if (view == null || isCellularNatInterface(view.interfaceName)) continue;
                int kind = kindOf(view);
                if (kind == 0) {
                    for (String addr : NetworkAddressOrder.order(view.addresses)) {
                        AgentBluetoothProtocol.Endpoint endpoint = new AgentBluetoothProtocol.Endpoint(kind, addr);
                        // Any address text without a colon counts as IPv4, so WiFi IPv4 entries
                        // end up merged ahead of WiFi IPv6 ones.
                        if (isIpv4Literal(addr)) {
                            wifi.add(endpoint);
                        } else {
                            wifiIpv6.add(endpoint);
                        }
                    }
                    continue;
                }
                if (kind == 1) {
                    // Tunnel views contribute only IPv4 addresses that are neither loopback nor
                    // link-local, in their listed order.
                    for (String addr : reachableIpv4(view.addresses)) {
                        tunnel.add(new AgentBluetoothProtocol.Endpoint(kind, addr));
                    }
                    continue;
                }
                for (String addr : NetworkAddressOrder.order(view.addresses)) {
                    cellular.add(new AgentBluetoothProtocol.Endpoint(kind, addr));
                }
            }
        }
        // 合并顺序：WiFi IPv4、WiFi IPv6、隧道、蜂窝；去重后截断。
        List<AgentBluetoothProtocol.Endpoint> merged = new ArrayList<>();
        appendDeduped(merged, wifi);
        appendDeduped(merged, wifiIpv6);
        appendDeduped(merged, tunnel);
        appendDeduped(merged, cellular);
        return capReservingTunnel(merged);
    }

    /**
     * Returns the list unchanged at eight or fewer entries. With more, it keeps the first eight.
     * If none of those is a tunnel but a later entry is, the last kept entry is dropped. The first
     * tunnel from the full list is then inserted before the first cellular entry, or at the end if
     * there is none. Example: ten WiFi entries and one tunnel give seven WiFi entries followed by
     * the tunnel.
     */
    private static List<AgentBluetoothProtocol.Endpoint> capReservingTunnel(List<AgentBluetoothProtocol.Endpoint> out) {
        if (out.size() <= 8) {
            return out;
        }
        List<AgentBluetoothProtocol.Endpoint> capped = new ArrayList<>(out.subList(0, 8));
        if (!containsTunnel(capped) && containsTunnel(out)) {
            AgentBluetoothProtocol.Endpoint tunnel = null;
            for (AgentBluetoothProtocol.Endpoint endpoint : out) {
                if (isTunnel(endpoint)) {
                    tunnel = endpoint;
                    break;
                }
            }
            // capped holds no tunnel on this path, so this always removes its last element.
            for (int i = capped.size() - 1; i >= 0; i--) {
                if (!isTunnel(capped.get(i))) {
                    capped.remove(i);
                    break;
                }
            }
            // Defaults to the end so the tunnel is appended when no cellular entry survived the
            // cut.
            int cellularStart = capped.size();
            for (int i = 0; i < capped.size(); i++) {
                if (capped.get(i).kind == 2) {
                    cellularStart = i;
                    break;
                }
            }
            capped.add(cellularStart, tunnel);
        }
        return capped;
    }

    private static boolean containsTunnel(List<AgentBluetoothProtocol.Endpoint> endpoints) {
        for (AgentBluetoothProtocol.Endpoint endpoint : endpoints) {
            if (isTunnel(endpoint)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTunnel(AgentBluetoothProtocol.Endpoint endpoint) {
        return endpoint != null && endpoint.kind == 1;
    }

    private static List<String> reachableIpv4(List<InetAddress> addresses) {
        List<String> out = new ArrayList<>();
        if (addresses == null) {
            return out;
        }
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address
                    && !address.isLoopbackAddress()
                    && !address.isLinkLocalAddress()) {
                out.add(address.getHostAddress());
            }
        }
        return out;
    }

    private static boolean isIpv4Literal(String value) {
        return value != null && value.indexOf(':') < 0;
    }

    /**
     * Preserves order and keeps the first occurrence. Entries with a null or empty address are
     * skipped, as are entries already present according to contains, which uses Endpoint's equals.
     */
    private static void appendDeduped(List<AgentBluetoothProtocol.Endpoint> out, List<AgentBluetoothProtocol.Endpoint> values) {
        for (AgentBluetoothProtocol.Endpoint e : values) {
            if (e.addr == null || e.addr.isEmpty() || out.contains(e)) {
                continue;
            }
            out.add(e);
        }
    }

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private EndpointEnumerator() {
    }
}
