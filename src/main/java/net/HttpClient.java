package net;

import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * The main screen's window helper (its name is the code's): setupWindow draws the screen edge to
 * edge behind transparent system bars, the insets listener pads the content.
 */
public final class HttpClient {
    private HttpClient() {
    }

    public static void setupWindow(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
