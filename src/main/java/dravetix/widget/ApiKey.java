package dravetix.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The widgets of all remote hosts, kept in the app's preferences (dravetix_widgets). */
public final class ApiKey {
    private static ApiKey instance;

    public final SharedPreferences prefs;
    /** Widget id → record, in the order they were added. */
    public final LinkedHashMap<Integer, WidgetRecord> records = new LinkedHashMap<>();

    private ApiKey(Context context) {
        prefs = context.getSharedPreferences("dravetix_widgets", Context.MODE_PRIVATE);
        try {
            JSONArray stored = new JSONArray(prefs.getString("records", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject r = stored.getJSONObject(i);
                records.put(r.getInt("id"), new WidgetRecord(r.getInt("id"), r.getString("host"),
                        r.getString("provider"), r.getLong("createdAt")));
            }
        } catch (JSONException unreadable) {
            records.clear();
        }
    }

    public static synchronized ApiKey of(Context context) {
        if (instance == null) {
            instance = new ApiKey(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized WidgetRecord findRecord(int widgetId) {
        return records.get(widgetId);
    }

    public synchronized List<WidgetRecord> recordsFor(String host) {
        List<WidgetRecord> owned = new ArrayList<>();
        for (WidgetRecord record : records.values()) {
            if (record.host.equals(host)) owned.add(record);
        }
        return owned;
    }

    public synchronized void save() {
        JSONArray stored = new JSONArray();
        try {
            for (WidgetRecord record : records.values()) {
                stored.put(new JSONObject().put("id", record.widgetId).put("host", record.host)
                        .put("provider", record.provider).put("createdAt", record.createdAt));
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        prefs.edit().putString("records", stored.toString()).apply();
    }
}
