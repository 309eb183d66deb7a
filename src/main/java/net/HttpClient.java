package net;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.storage.StorageManager;

import java.util.UUID;

/** Storage helpers of the helper programs. */
public final class HttpClient {
    private HttpClient() {
    }

    public static StorageStatsManager getStorageStatsManager(Context context) {
        StorageStatsManager manager = context.getSystemService(StorageStatsManager.class);
        if (manager == null) {
            throw new IllegalStateException("StorageStatsManager is unavailable");
        }
        return manager;
    }

    /** The storage UUID of a volume id as StorageMain lists it: "internal" or a file-system UUID. */
    public static UUID toStorageUuid(String volumeId) {
        return "internal".equals(volumeId) ? StorageManager.UUID_DEFAULT : StorageManager.convert(volumeId);
    }
}
