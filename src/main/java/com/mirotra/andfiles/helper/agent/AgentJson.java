package com.mirotra.andfiles.helper.agent;

import agent.admin.SyncProtocol;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The agent's JSON helpers under their readable names; the codec itself is the one the TLS
 * connection handler uses ({@link SyncProtocol}): objects come back as maps of String, Long/Double,
 * Boolean, Map, List or null values.
 */
public final class AgentJson {
    private AgentJson() {
    }

    public static Map<String, Object> parseObject(String text) throws IOException {
        return SyncProtocol.parseJsonObject(text);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> parseArray(String text) throws IOException {
        return (List<Object>) SyncProtocol.parseJsonArray(text);
    }

    public static String getString(Map<String, Object> map, String key, String fallback) {
        return SyncProtocol.getStringOr(map, key, fallback);
    }

    public static long getLong(Map<String, Object> map, String key, long fallback) {
        return SyncProtocol.getLongOr(map, key, fallback);
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean fallback) {
        return SyncProtocol.getBooleanOr(map, key, fallback);
    }

    public static String quote(String text) {
        return SyncProtocol.quoteJson(text);
    }
}
