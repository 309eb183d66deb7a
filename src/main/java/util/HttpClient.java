package util;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** Window helper of the setup screens: draws the window edge to edge, under the system bars. */
public final class HttpClient {
    private HttpClient() {
    }

    public static void configure(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }
}
