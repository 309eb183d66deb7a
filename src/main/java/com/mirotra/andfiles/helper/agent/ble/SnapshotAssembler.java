package com.mirotra.andfiles.helper.agent.ble;

import java.util.Collections;
import java.util.List;

/**
 * 纯函数：组装 {@link AgentBluetoothProtocol.NetworkSnapshot} 并把它折成稳定的去重 key，
 * 使瞬时抖动不重推。<b>无 Android 依赖</b>。
 *
 * <p>语义：
 * <ul>
 *   <li>{@code wifiPresent==true ⇒ cellular==false}（cellular 只在无 wifi 时上报）。</li>
 *   <li>{@code hotspotState!=DRAVETIX ⇒ hotspotGateway==null}。</li>
 * </ul>
 */
public final class SnapshotAssembler {

    private SnapshotAssembler() {
    }

    /**
     * 不带 endpoints 的重载：{@code endpoints==null}。
     */
    public static AgentBluetoothProtocol.NetworkSnapshot assemble(
            boolean wifiPresent,
            String wifiSsid,
            List<String> wifiAddresses,
            boolean cellular,
            AgentBluetoothProtocol.HotspotState hotspotState,
            String hotspotGateway,
            int amdpPort) {
        return assemble(wifiPresent, wifiSsid, wifiAddresses, cellular, hotspotState,
                hotspotGateway, amdpPort, null);
    }

    /**
     * 组装快照。强制不变量：
     * <ul>
     *   <li>{@code wifiPresent==false ⇒} {@code wifiSsid}/{@code wifiAddresses} 为 null，
     *       {@code cellular} 原样保留。</li>
     *   <li>{@code wifiPresent==true ⇒ cellular==false}，{@code wifiSsid}/{@code wifiAddresses}
     *       为 null 时归一成空。</li>
     *   <li>{@code hotspotState!=DRAVETIX ⇒ hotspotGateway==null}。</li>
     *   <li>{@code endpoints} 可 null。</li>
     * </ul>
     */
    public static AgentBluetoothProtocol.NetworkSnapshot assemble(
            boolean wifiPresent,
            String wifiSsid,
            List<String> wifiAddresses,
            boolean cellular,
            AgentBluetoothProtocol.HotspotState hotspotState,
            String hotspotGateway,
            int amdpPort,
            List<AgentBluetoothProtocol.Endpoint> endpoints) {
        final String ssid;
        final List<String> addrs;
        final boolean cell;
        if (!wifiPresent) {
            ssid = null;
            addrs = null;
            cell = cellular;
        } else {
            // When wifi is present, a null SSID or address list is normalised to empty, so its key
            // matches a snapshot that has an empty value.
            ssid = wifiSsid != null ? wifiSsid : "";
            addrs = wifiAddresses != null ? wifiAddresses : Collections.<String>emptyList();
            cell = false; // real wifi ⇒ cellular false
        }
        // The gateway is dropped for any state other than DRAVETIX, even when the caller passes
        // one.
        final String gateway = hotspotState == AgentBluetoothProtocol.HotspotState.DRAVETIX
                ? hotspotGateway : null; // non-DRAVETIX ⇒ null

        return new AgentBluetoothProtocol.NetworkSnapshot(wifiPresent, ssid, addrs, cell,
                hotspotState, gateway, clampPort(amdpPort), endpoints);
    }

    /**
     * 稳定去重 key：{@code "wifiPresent|ssid|joinedAddrs|cellular|hotspotState|gw|port|eps"}。
     * 含全部字段以免真实变化被吞掉（eps=每接口 kind:addr 串联，null ⇒
     * {@code "~"} 哨兵，空列表 ⇒ 空串）。
     */
    public static String snapshotKey(AgentBluetoothProtocol.NetworkSnapshot snapshot) {
        final StringBuilder sb = new StringBuilder();
        // Every field is written into the key, so any change to a field that snapshotKey reads
        // causes a push.
        sb.append(snapshot.wifiPresent).append('|');
        sb.append(snapshot.wifiSsid != null ? snapshot.wifiSsid : "").append('|');
        final List<String> addrs = snapshot.wifiAddresses != null
                ? snapshot.wifiAddresses : Collections.<String>emptyList();
        // Each address is followed by a comma, so the list [a, b] becomes "a,b," and address order
        // changes the key.
        for (String a : addrs) {
            sb.append(a).append(',');
        }
        sb.append('|').append(snapshot.cellular).append('|');
        // hotspotState is dereferenced without a null check, so a snapshot with a null state makes
        // this throw.
        sb.append(snapshot.hotspotState.value).append('|');
        sb.append(snapshot.hotspotGateway != null ? snapshot.hotspotGateway : "").append('|');
        sb.append(snapshot.amdpPort);
        sb.append('|');
        final List<AgentBluetoothProtocol.Endpoint> eps = snapshot.endpoints;
        if (eps == null) {
            // 区别于空 endpoint 列表，切换 null↔空列表时 key 也会变化。
            sb.append('~');
        } else {
            for (AgentBluetoothProtocol.Endpoint ep : eps) {
                // A null endpoint address is written as empty, so null and "" give the same key.
                sb.append(ep.kind).append(':')
                        .append(ep.addr != null ? ep.addr : "").append(',');
            }
        }
        return sb.toString();
    }

    /** Clamps a port to {@code [1, 65535]}. */
    public static int clampPort(int port) {
        if (port < 1) return 1;
        if (port > 65535) return 65535;
        return port;
    }
}
