package moe.shizuku.manager.wireless_adb.util

import android.content.Context
import androidx.core.content.edit

object SetupStateTracker {
    private const val DB_NAME = "0x663d250a"
    private const val TRACK_COUNT = "0x32743c70"
    private const val FIRST_FLAG = "0x32743c71"
    private const val CURRENT_FLAG = "0x32743c72"
    private const val FIRST_TIME_STAMP = "0x32743c73"

    /**
     * Each call bumps the count and overwrites the current flag. The first flag and its timestamp
     * are written only once.
     */
    fun track(context: Context, flag: Int) {
        val prefs = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt(TRACK_COUNT, 0)
        // -1 means nothing has been recorded yet, so a flag of -1 is never kept as the first one.
        val firstFlag = prefs.getInt(FIRST_FLAG, -1)
        // All keys go in one edit, so the count, flags and timestamp are applied together.
        prefs.edit { apply {
            putInt(TRACK_COUNT, count + 1)
            putInt(CURRENT_FLAG, flag)
            if (firstFlag == -1) {
                putLong(FIRST_TIME_STAMP, System.currentTimeMillis())
                putInt(FIRST_FLAG, flag)
            }
        } }
    }
}
