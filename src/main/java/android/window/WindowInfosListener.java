/*
 * Provides an abstract window-info listener whose register call always throws
 * UnsupportedOperationException and whose unregister does nothing, so subclasses supply only
 * onWindowInfosChanged.
 */
package android.window;

import android.util.Pair;
import android.view.InputWindowHandle;

public abstract class WindowInfosListener {
    public static final class DisplayInfo {}

    public Pair<InputWindowHandle[], DisplayInfo[]> register() {
        throw new UnsupportedOperationException(
                "WindowInfosListener is unavailable on this platform");
    }

    public void unregister() {}

    public abstract void onWindowInfosChanged(
            InputWindowHandle[] windowHandles, DisplayInfo[] displayInfos);
}
