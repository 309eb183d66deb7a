/*
 * Checks a URL string against a small scheme allowlist and launches it on a chosen display for a
 * chosen user. It also tells whether a package is in the game category. parse is the only way to
 * build an instance, so launchOnDisplay only sees values that passed its checks. Both
 * launchOnDisplay and isGamePackage get a per-user Context from contextForUser.
 */
package com.mirotra.andfiles.helper.agent.web;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.UserHandle;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import java.lang.reflect.Method;
import java.util.Locale;

/** Validates content intents and launches them on a given display. */
final class WebContentIntent {
    private static final String ACTION_VIEW = "android.intent.action.VIEW";
    private static final String ACTION_DIAL = "android.intent.action.DIAL";
    private static final int MAX_URL_LENGTH = 8 * 1024;

    private final String url;
    private final String scheme;

    private WebContentIntent(String url, String scheme) {
        this.url = url;
        this.scheme = scheme;
    }

    static WebContentIntent parse(String value) {
        // Rejects null, empty, over 8192 characters, or padded with whitespace. The loop below
        // then refuses any control character, space or DEL anywhere in the string.
        if (value == null || value.isEmpty() || value.length() > MAX_URL_LENGTH
                || !value.equals(value.trim())) return null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= 0x20 || c == 0x7f) return null;
        }
        int colon = value.indexOf(':');
        // The scheme is everything before the first colon. A leading colon leaves no scheme, and a
        // colon as the last character (as in "mailto:") leaves no body, so both are rejected.
        if (colon <= 0 || colon == value.length() - 1) return null;
        for (int i = 0; i < colon; i++) {
            char c = value.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            // The first character must be an ASCII letter; later ones may also be digits, '+', '-'
            // or '.', so "1http:x" fails at index 0.
            boolean scheme = letter || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!scheme) return null;
        }
        // Lower-cased with a fixed locale, so "HTTPS:..." matches "https" whatever the device
        // locale is.
        String scheme = value.substring(0, colon).toLowerCase(Locale.US);
        switch (scheme) {
            case "geo":
            case "mailto":
            case "tel":
            case "http":
            case "https":
                break;
            default:
                return null;
        }
        // Uri.parse must agree on the scheme checked above.
        if (!scheme.equalsIgnoreCase(Uri.parse(value).getScheme())) return null;
        return new WebContentIntent(value, scheme);
    }

    String action() {
        // tel URLs open the dialer, so "tel:123" yields ACTION_DIAL; every other allowed scheme
        // uses ACTION_VIEW.
        return "tel".equals(scheme) ? ACTION_DIAL : ACTION_VIEW;
    }

    void launchOnDisplay(int displayId, int userId) throws Exception {
        if (displayId <= 0) throw new IllegalStateException("own-content display is not ready");
        Context context = contextForUser(userId);
        Intent intent = new Intent(action(), Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ACTION_VIEW.equals(action())) intent.addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = context.getPackageManager();
        // Resolving first makes a missing handler fail as ActivityNotFoundException before the
        // launch is tried.
        if (pm == null || pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            throw new ActivityNotFoundException("no activity resolves allowed content intent");
        }
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(displayId);
        // Start as the target user through the system activity manager.
        SystemActivityManagerCompat.create()
                .startActivityAsUser(context, intent, options.toBundle(), Math.max(0, userId));
    }

    /**
     * Returns true only when the package's ApplicationInfo for that user has CATEGORY_GAME. An
     * empty name, a missing package or any failure, including a reflection error in
     * contextForUser, yields false.
     */
    static boolean isGamePackage(String packageName, int userId) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            Context context = contextForUser(userId);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.category == ApplicationInfo.CATEGORY_GAME;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets a base Context from a static get method on a class loaded by name, then calls
     * Context.createContextAsUser reflectively. A negative user id is clamped to 0 and multiplied
     * by the per-user uid range of 100000, so user 10 maps to uid 1000000. A null result from
     * either step throws IllegalStateException.
     */
    private static Context contextForUser(int userId) throws Exception {
        Class<?> helper = Class.forName("com.mirotra.andfiles.helper.MirrorShellContext");
        Method get = helper.getDeclaredMethod("get");
        get.setAccessible(true);
        Context base = (Context) get.invoke(null);
        if (base == null) throw new IllegalStateException("shell context unavailable");
        Method createContextAsUser = Context.class.getMethod(
                "createContextAsUser", UserHandle.class, int.class);
        Object context = createContextAsUser.invoke(base,
                UserHandle.getUserHandleForUid(Math.max(0, userId) * 100000), 0);
        if (!(context instanceof Context)) {
            throw new IllegalStateException("target user context unavailable");
        }
        return (Context) context;
    }
}
