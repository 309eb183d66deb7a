/*
 * Keeps a process-wide registry of bridge binders keyed by session token, hands URLs to them, and
 * builds fallback browser intents when no binder takes a URL. attach trims and clamps its inputs,
 * saves the original browser for the user in SharedPreferences, stores or replaces the record and
 * links it to binder death, then sends an acknowledgement transaction. openURLOnMac offers the URL
 * to each live record on the display in map order and stops at the first that accepts.
 * fallbackBrowserIntents gathers resolvable, de-duplicated intents: first the records' original
 * browsers, then the saved per-user browser, then the first resolving non-helper activity, and
 * finally a system chooser. Every access to the map happens under LOCK, including from binderDied
 * on a binder thread.
 */
package com.mirotra.andfiles.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FusionLinkBridgeStore {

    /**
     * Guards bridgeRecordsBySession. Binder calls are made only after a snapshot is copied out, so
     * a slow remote call never holds it.
     */
    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, so URLs go to records in the order they were last stored; a replaced
     * record is removed and re-put, which moves it to the end. Keys are trimmed tokens.
     */
    private static final Map<String, BridgeRecord> bridgeRecordsBySession = new LinkedHashMap<>();
    /**
     * One local binder object, sent in every acknowledgement so the server sees the same token
     * from this process each time.
     */
    private static final IBinder CLIENT_ACK_TOKEN = new Binder();
    private static final String PREFERENCES_NAME = "fusion_link_browser";
    /**
     * The clamped user id is appended, e.g. user 10 gives "original_browser_package_user_10"; any
     * negative id shares user 0's keys.
     */
    private static final String KEY_ORIGINAL_BROWSER_PACKAGE_PREFIX = "original_browser_package_user_";
    private static final String KEY_ORIGINAL_BROWSER_COMPONENT_PREFIX = "original_browser_component_user_";

    private FusionLinkBridgeStore() {
    }

    /**
     * A null binder ends the session for that token instead of attaching. The ids are clamped to
     * zero or above inside BridgeRecord.
     */
    static void attach(Context context, IBinder binder, String sessionToken, int userId, int displayId,
                       int protocolVersion, String originalPackage, String originalComponent) {
        if (binder == null) {
            clearSession(sessionToken);
            return;
        }
        // Sanitising turns blank values and values naming the helper package into null, so neither
        // the map nor the preferences point back at the helper.
        BridgeRecord record = new BridgeRecord(binder, sessionToken, userId, displayId, protocolVersion,
                sanitizeOriginalPackage(originalPackage), sanitizeOriginalComponent(originalComponent));
        // Saved before the lock and regardless of whether the map entry changes or linking fails,
        // so the per-user fallback follows the latest attach.
        persistOriginalBrowser(context, record.userId, record.originalBrowserPackage, record.originalBrowserComponent);
        synchronized (LOCK) {
            BridgeRecord existing = bridgeRecordsBySession.get(record.sessionToken);
            // Compares against the clamped record fields, so display -1 equals a stored 0. When
            // the binder and all three ids match, the existing record is kept as it is, with its
            // original browser values, and is not linked a second time.
            if (existing == null
                    || existing.binder != binder
                    || existing.userId != record.userId
                    || existing.displayId != record.displayId
                    || existing.protocolVersion != record.protocolVersion) {
                // Unlinks and removes the old record for the token before the new one is linked.
                detachLocked(record.sessionToken);
                try {
                    // Throws RemoteException when the binder is already dead. The method then
                    // returns without storing or acknowledging, and the previous entry for the
                    // token is already gone.
                    binder.linkToDeath(record, 0);
                } catch (RemoteException e) {
                    return;
                }
                bridgeRecordsBySession.put(record.sessionToken, record);
            }
        }
        // Runs outside the lock because transact is a blocking cross-process call. It is also sent
        // when the existing record was kept.
        ackServer(binder);
    }

    /**
     * Sends CLIENT_ACK_TOKEN with code BRIDGE_ACK_CLIENT as a synchronous call (flags 0). The
     * reply parcel is never read.
     */
    private static void ackServer(IBinder binder) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeStrongBinder(CLIENT_ACK_TOKEN);
            binder.transact(FusionLinkProtocol.BRIDGE_ACK_CLIENT, data, reply, 0);
        } catch (RemoteException | RuntimeException ignored) {
            // The acknowledgement is best-effort; failures are ignored.
        } finally {
            // Pooled parcels must go back to the pool. The finally block also covers the exception
            // paths.
            reply.recycle();
            data.recycle();
        }
    }

    static void clear() {
        synchronized (LOCK) {
            detachAllLocked();
        }
    }

    /**
     * The token is trimmed the same way BridgeRecord trims its key, so " abc " clears the "abc"
     * entry.
     */
    private static void clearSession(String sessionToken) {
        synchronized (LOCK) {
            detachLocked(normalizeSessionToken(sessionToken));
        }
    }

    /**
     * Returns false for non-http(s), blank or oversized URLs before any lookup. Unlike the
     * fallback path, it never looks at records on other displays.
     */
    static boolean openURLOnMac(int displayId, String url) {
        if (!FusionLinkProtocol.isSupportedURL(url)) {
            return false;
        }
        List<BridgeRecord> records = exactBridgeRecordsForDisplay(displayId);
        // A record that fails or declines returns false, and the next record on the same display
        // is tried.
        for (BridgeRecord record : records) {
            if (record.openURLOnMac(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of the list is its priority. An empty list means nothing resolved, or the context
     * or URI was null. A chooser is added only when at least one direct intent exists.
     */
    static List<Intent> fallbackBrowserIntents(Context context, int displayId, int userId, Uri uri) {
        List<Intent> fallbackIntents = new ArrayList<>();
        if (context == null || uri == null) {
            return fallbackIntents;
        }
        // Has no component or package, so it can both query all handlers and seed the chooser.
        Intent resolveIntent = browserIntent(uri);
        Set<String> seenTargetKeys = new HashSet<>();
        for (BridgeRecord record : fallbackBridgeRecordsForDisplay(displayId)) {
            addOriginalBrowserIntents(context, uri, record.originalBrowserPackage, record.originalBrowserComponent,
                    fallbackIntents, seenTargetKeys);
        }
        try {
            // Reading the saved browser must not stop discovery, so any Throwable is swallowed
            // here.
            OriginalBrowser persistedBrowser = persistedOriginalBrowser(context, Math.max(0, userId));
            addOriginalBrowserIntents(context, uri, persistedBrowser.packageName, persistedBrowser.componentName,
                    fallbackIntents, seenTargetKeys);
        } catch (Throwable ignored) {
            // Fall back to normal browser discovery below.
        }
        // First asks for activities that accept CATEGORY_DEFAULT, then retries without that
        // filter, so a browser lacking the default category can still be found.
        ComponentName browser = firstNonHelperBrowser(context, resolveIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (browser == null) {
            browser = firstNonHelperBrowser(context, resolveIntent, 0);
        }
        if (browser != null) {
            // Uses a fresh intent because resolveIntent must stay unbound for the chooser.
            addResolvableBrowserIntent(context, browserIntent(uri).setComponent(browser), fallbackIntents, seenTargetKeys);
        }
        if (!fallbackIntents.isEmpty()) {
            fallbackIntents.add(systemChooserIntent(context, resolveIntent));
        }
        return fallbackIntents;
    }

    /**
     * A null package writes nothing, not even the component. A null component removes any older
     * component key, so the saved pair stays consistent. commit writes synchronously.
     */
    private static void persistOriginalBrowser(Context context, int userId, String packageName, String componentName) {
        if (context == null || packageName == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_ORIGINAL_BROWSER_PACKAGE_PREFIX + Math.max(0, userId), packageName);
            if (componentName != null) {
                editor.putString(KEY_ORIGINAL_BROWSER_COMPONENT_PREFIX + Math.max(0, userId), componentName);
            } else {
                editor.remove(KEY_ORIGINAL_BROWSER_COMPONENT_PREFIX + Math.max(0, userId));
            }
            editor.commit();
        } catch (RuntimeException ignored) {
            // Best-effort only; failures are ignored.
        }
    }

    /**
     * Values are sanitised again on read, so a stored blank or helper entry comes back as null.
     * Both fields are null when there is no context or the read throws.
     */
    private static OriginalBrowser persistedOriginalBrowser(Context context, int userId) {
        if (context == null) {
            return new OriginalBrowser(null, null);
        }
        try {
            String packageName = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_ORIGINAL_BROWSER_PACKAGE_PREFIX + Math.max(0, userId), null);
            String componentName = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_ORIGINAL_BROWSER_COMPONENT_PREFIX + Math.max(0, userId), null);
            return new OriginalBrowser(sanitizeOriginalPackage(packageName), sanitizeOriginalComponent(componentName));
        } catch (RuntimeException ignored) {
            return new OriginalBrowser(null, null);
        }
    }

    private static void addOriginalBrowserIntents(Context context, Uri uri,
                                                  String originalPackage,
                                                  String originalComponent,
                                                  List<Intent> fallbackIntents,
                                                  Set<String> seenTargetKeys) {
        // unflattenFromString returns null for an unparsable string, and that component is
        // skipped.
        ComponentName component = originalComponent != null
                ? ComponentName.unflattenFromString(originalComponent)
                : null;
        // The component intent goes in before the package intent, so the exact activity is tried
        // before any activity in that package.
        if (component != null && !isHelperPackage(component.getPackageName())) {
            addResolvableBrowserIntent(context, browserIntent(uri).setComponent(component), fallbackIntents, seenTargetKeys);
        }
        String packageName = originalPackage != null ? originalPackage.trim() : "";
        if (!packageName.isEmpty() && !isHelperPackage(packageName)) {
            addResolvableBrowserIntent(context, browserIntent(uri).setPackage(packageName), fallbackIntents, seenTargetKeys);
        }
    }

    private static void addResolvableBrowserIntent(Context context, Intent intent,
                                                   List<Intent> fallbackIntents,
                                                   Set<String> seenTargetKeys) {
        // An intent is kept only if some non-helper activity resolves it. Duplicates are dropped
        // by target key, with the earlier entry winning.
        if (intent == null || !isResolvableBrowser(context, intent)) {
            return;
        }
        String targetKey = intentTargetKey(intent);
        if (!seenTargetKeys.add(targetKey)) {
            return;
        }
        fallbackIntents.add(intent);
    }

    /**
     * The component takes priority over the package; an intent with neither is keyed by its full
     * URI form.
     */
    private static String intentTargetKey(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            return "component:" + component.flattenToString();
        }
        String packageName = intent.getPackage();
        if (packageName != null) {
            return "package:" + packageName;
        }
        return intent.toUri(0);
    }

    private static Intent browserIntent(Uri uri) {
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a context that isn't an
        // activity.
        return new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Intent systemChooserIntent(Context context, Intent resolveIntent) {
        Intent chooser = Intent.createChooser(resolveIntent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Keeps FusionLinkBrowserActivity out of the chooser's list.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{
                new ComponentName(context, FusionLinkBrowserActivity.class)
        });
        return chooser;
    }

    /**
     * Returns the first activity, in PackageManager's order, outside the helper package. Returns
     * null when there is no PackageManager, the query throws, the list is null, or every entry is
     * skipped.
     */
    private static ComponentName firstNonHelperBrowser(Context context, Intent intent, int flags) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        List<ResolveInfo> resolved;
        try {
            resolved = packageManager.queryIntentActivities(intent, flags);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (resolved == null) {
            return null;
        }
        for (ResolveInfo info : resolved) {
            if (info == null || info.activityInfo == null) {
                continue;
            }
            String packageName = info.activityInfo.packageName;
            String activityName = info.activityInfo.name;
            if (packageName == null || activityName == null || isHelperPackage(packageName)) {
                continue;
            }
            return new ComponentName(packageName, activityName);
        }
        return null;
    }

    private static boolean isResolvableBrowser(Context context, Intent intent) {
        // Flags 0, so activities without CATEGORY_DEFAULT also count as resolvable.
        return firstNonHelperBrowser(context, intent, 0) != null;
    }

    private static List<BridgeRecord> exactBridgeRecordsForDisplay(int displayId) {
        // Clamped like the stored displayId, so a negative id matches records on display 0.
        int safeDisplayId = Math.max(0, displayId);
        List<BridgeRecord> records = new ArrayList<>();
        synchronized (LOCK) {
            for (BridgeRecord record : bridgeRecordsBySession.values()) {
                if (record != null
                        && record.binder.isBinderAlive()
                        && record.displayId == safeDisplayId) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    /**
     * Uses all live records only when none are on the requested display, so an original browser is
     * still found after a display mismatch.
     */
    private static List<BridgeRecord> fallbackBridgeRecordsForDisplay(int displayId) {
        List<BridgeRecord> exactRecords = exactBridgeRecordsForDisplay(displayId);
        if (!exactRecords.isEmpty()) {
            return exactRecords;
        }
        List<BridgeRecord> records = new ArrayList<>();
        synchronized (LOCK) {
            for (BridgeRecord record : bridgeRecordsBySession.values()) {
                if (record != null && record.binder.isBinderAlive()) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    private static void detachLocked(String sessionToken) {
        // Callers pass trimmed tokens. An empty token (a null or blank input) never matches a key
        // and is ignored.
        if (sessionToken == null || sessionToken.isEmpty()) {
            return;
        }
        BridgeRecord existing = bridgeRecordsBySession.remove(sessionToken);
        if (existing != null) {
            existing.unlink();
        }
    }

    private static void detachAllLocked() {
        // Unlinks every record before clearing, so no binderDied callback stays registered for a
        // discarded record.
        for (BridgeRecord record : bridgeRecordsBySession.values()) {
            if (record != null) {
                record.unlink();
            }
        }
        bridgeRecordsBySession.clear();
    }

    private static boolean isHelperPackage(String packageName) {
        return FusionLinkProtocol.HELPER_PACKAGE_NAME.equals(packageName);
    }

    private static String normalizeSessionToken(String sessionToken) {
        return sessionToken != null ? sessionToken.trim() : "";
    }

    private static String sanitizeOriginalPackage(String originalPackage) {
        if (originalPackage == null) {
            return null;
        }
        String trimmed = originalPackage.trim();
        if (trimmed.isEmpty() || isHelperPackage(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * Kept only if it parses as a ComponentName outside the helper package. The trimmed string is
     * stored, not a re-flattened form.
     */
    private static String sanitizeOriginalComponent(String originalComponent) {
        if (originalComponent == null) {
            return null;
        }
        String trimmed = originalComponent.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        ComponentName component = ComponentName.unflattenFromString(trimmed);
        if (component == null || isHelperPackage(component.getPackageName())) {
            return null;
        }
        return trimmed;
    }

    private static final class OriginalBrowser {
        final String packageName;
        final String componentName;

        OriginalBrowser(String packageName, String componentName) {
            this.packageName = packageName;
            this.componentName = componentName;
        }
    }

    /**
     * Its own death callback, so the same object can be unlinked when it is replaced.
     */
    private static final class BridgeRecord implements IBinder.DeathRecipient {
        final IBinder binder;
        final String sessionToken;
        final int userId;
        final int displayId;
        final int protocolVersion;
        final String originalBrowserPackage;
        final String originalBrowserComponent;

        BridgeRecord(IBinder binder, String sessionToken, int userId, int displayId,
                     int protocolVersion, String originalBrowserPackage, String originalBrowserComponent) {
            this.binder = binder;
            this.sessionToken = normalizeSessionToken(sessionToken);
            // Negative ids are clamped to 0, which keeps the preference keys and display lookups
            // non-negative.
            this.userId = Math.max(0, userId);
            this.displayId = Math.max(0, displayId);
            this.protocolVersion = Math.max(0, protocolVersion);
            this.originalBrowserPackage = originalBrowserPackage;
            this.originalBrowserComponent = originalBrowserComponent;
        }

        boolean openURLOnMac(String url) {
            if (binder == null || !binder.isBinderAlive()) {
                return false;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Only the trimmed URL is sent. The caller has already checked it with
                // isSupportedURL.
                data.writeString(url.trim());
                // false means the transaction was not handled. A non-zero int in the reply means
                // the receiver accepted the URL.
                if (!binder.transact(FusionLinkProtocol.BRIDGE_OPEN_URL_ON_MAC, data, reply, 0)) {
                    return false;
                }
                return reply.readInt() != 0;
            } catch (RemoteException | RuntimeException ignored) {
                // Remote and parcel errors count as a refusal, so the caller moves on to the next
                // record.
                return false;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        ComponentName originalBrowserComponentName() {
            return originalBrowserComponent != null
                    ? ComponentName.unflattenFromString(originalBrowserComponent)
                    : null;
        }

        void unlink() {
            try {
                // Throws when the link is gone, for example after the binder died; that is
                // ignored.
                binder.unlinkToDeath(this, 0);
            } catch (RuntimeException ignored) {
                // The binder may already be dead.
            }
        }

        @Override
        public void binderDied() {
            synchronized (LOCK) {
                BridgeRecord current = bridgeRecordsBySession.get(sessionToken);
                // The identity check stops a late death notice from an old binder from removing a
                // newer record stored under the same token.
                if (current == this) {
                    bridgeRecordsBySession.remove(sessionToken);
                }
            }
        }
    }
}
