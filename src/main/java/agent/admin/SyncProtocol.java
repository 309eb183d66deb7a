package agent.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The agent's wire helpers: the one-line JSON codec used by the admin socket and its clients. */
public final class SyncProtocol {
    private SyncProtocol() {
    }

    /** Parses one JSON object into a map of String, Long/Double, Boolean, Map, List or null values. */
    public static Map<String, Object> parseJsonObject(String text) throws IOException {
        Object value = parseJson(text);
        if (!(value instanceof Map)) throw new IOException("not a JSON object");
        return (Map<String, Object>) value;
    }

    public static List parseJsonArray(String text) throws IOException {
        Object value = parseJson(text);
        if (!(value instanceof List)) throw new IOException("not a JSON array");
        return (List) value;
    }

    private static Object parseJson(String text) throws IOException {
        if (text == null) throw new IOException("no JSON text");
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (tokener.more()) throw new IOException("trailing characters after JSON value");
            return toPlain(value);
        } catch (JSONException error) {
            throw new IOException("bad JSON: " + error.getMessage(), error);
        }
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        if (value == JSONObject.NULL) return null;
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value;
    }

    public static String getStringOr(Map map, String key, String fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    public static long getLongOr(Map map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    public static boolean getBooleanOr(Map map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /** The text as a quoted JSON string literal; null becomes the literal null. */
    public static String quoteJson(String text) {
        return JSONObject.quote(text);
    }
}
