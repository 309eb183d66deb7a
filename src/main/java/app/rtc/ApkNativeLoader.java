package app.rtc;

import com.mirotra.andfiles.helper.agent.web.rtc.RtcLoadProbe;

import org.webrtc.NativeLibraryLoader;

/**
 * Loads a native library straight from the APK's arm64 zip entry, falling
 * back to {@link System#loadLibrary}.
 *
 * <p>Records the outcome of each attempt in {@link #status} and
 * {@link #fallbackStatus}.
 */
public final class ApkNativeLoader implements NativeLibraryLoader {
    public volatile String status = "not attempted";
    public volatile String fallbackStatus = "not attempted";
    public volatile boolean loaded;

    /** Path of the base APK that carries the arm64 SO entry. */
    public final String apkPath;

    public ApkNativeLoader(String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public boolean load(String name) {
        // After one success, later calls skip both attempts.
        if (loaded) {
            return true;
        }
        String path = apkPath;
        if (path != null) {
            // The "!/" form names an entry inside the APK zip. For name "x" this gives
            // "<apk>!/lib/arm64-v8a/libx.so".
            String arm64Path = path + "!/lib/arm64-v8a/lib" + name + ".so";
            try {
                System.load(arm64Path);
                status = "OK " + arm64Path;
                loaded = true;
                return true;
            } catch (Throwable t) {
                status = "FAIL " + arm64Path + " :: " + RtcLoadProbe.throwableToString(t);
            }
        } else {
            status = "FAIL no APK path on CLASSPATH";
        }
        // Fall back to the conventional library lookup.
        try {
            System.loadLibrary(name);
            // status keeps the APK failure text, so both outcomes stay readable.
            fallbackStatus = "OK (fallback; APK entry did NOT load)";
            loaded = true;
            return true;
        } catch (Throwable t) {
            fallbackStatus = "FAIL " + RtcLoadProbe.throwableToString(t);
            return false;
        }
    }
}
