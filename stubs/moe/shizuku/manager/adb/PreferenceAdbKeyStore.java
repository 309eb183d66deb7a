// Stand-in for the ADB library's key store (Shizuku manager's moe.shizuku.manager.adb, served by no
// registry): keeps the app's ADB private key in the preferences "wireless_adb_pref" under "adbkey".
package moe.shizuku.manager.adb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class PreferenceAdbKeyStore {
    private static final String KEY = "adbkey";
    private final SharedPreferences preferences;

    public PreferenceAdbKeyStore(Context context) {
        preferences = context.getSharedPreferences("wireless_adb_pref", Context.MODE_PRIVATE);
    }

    /** True once a key was kept, i.e. this app has paired or tried to. */
    public boolean contains() {
        return preferences.contains(KEY);
    }

    public void updateLastUseTime() {
        preferences.edit().putLong(KEY + "_last_use", System.currentTimeMillis()).apply();
    }

    byte[] get() {
        String stored = preferences.getString(KEY, null);
        return stored == null ? null : Base64.decode(stored, Base64.NO_WRAP);
    }

    void put(byte[] encodedKey) {
        preferences.edit().putString(KEY, Base64.encodeToString(encodedKey, Base64.NO_WRAP)).commit();
    }
}
