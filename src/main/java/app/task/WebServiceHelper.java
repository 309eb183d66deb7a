package app.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.ULocale;
import android.os.LocaleList;
import android.util.Log;

import com.mirotra.andfiles.helper.DraveTixMainActivity;
import com.mirotra.andfiles.helper.R;
import com.mirotra.andfiles.helper.ondevice.MacLinkForegroundService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import agent.admin.SyncProtocol;
import app.dradenex.DeviceSelection;
import buildsource.BuildSourceUtil;
import protocol.ControlPacketType;

/** Shared helpers for the web-service background task: notification channels, feedback UID,
 *  privacy-consent gate, region detection, and relay config accessors. */
public abstract class WebServiceHelper {

    /** Guards the stored FCM token / wake id pair. */
    public static final Object wakeIdLock = new Object();

    /** Resolve the persisted discovery-FCM mode (see {@link DeviceSelection}), defaulting to
     *  {@link DeviceSelection#ON} for a fresh install or an unrecognised stored value. */
    public static DeviceSelection getDiscoveryMode(Context context) {
        String stored = getWebServicePrefs(context).getString(
                "discovery_fcm_mode", "");
        for (DeviceSelection mode : DeviceSelection.values()) {
            if (mode.value.equals(stored)) return mode;
        }
        return DeviceSelection.ON;
    }

    public static void createNotificationChannels(Service service) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel webCh = new NotificationChannel(
                "web_service", service.getString(R.string.andwebservice_name),
                NotificationManager.IMPORTANCE_LOW /* quiet, no heads-up */);
        webCh.setShowBadge(false);
        manager.createNotificationChannel(webCh);

        // Separate channel for the Mac link service.
        NotificationChannel macCh = new NotificationChannel(
                "mac_link", service.getString(R.string.maclink_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        macCh.setShowBadge(false);
        manager.createNotificationChannel(macCh);

        // Clean up a stale notification and retired channels.
        manager.cancel(1464156674);
        manager.deleteNotificationChannel("web_service_connected");
        manager.deleteNotificationChannel("agent_recovery");
    }

    /**
     * The per-install UID surfaced to users for support. Lazily generated on first read and
     * persisted in the {@code ondevice_support} prefs.
     */
    public static synchronized String getFeedbackUid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ondevice_support",
                Context.MODE_PRIVATE);
        String uid = prefs.getString("feedback_uid", null);
        if (uid != null && !uid.isEmpty()) return uid;
        uid = generateFeedbackUid();
        // commit() writes synchronously, so a second read, even after a crash, returns this same
        // UID rather than a new one; the method is synchronized so two first reads cannot each
        // generate and store a different value.
        prefs.edit().putString("feedback_uid", uid).commit();
        return uid;
    }

    public static String generateFeedbackUid() {
        // First 10 hex digits of a random UUID, formatted as two groups of five.
        String hex = UUID.randomUUID().toString().toLowerCase(Locale.ROOT).replaceAll("[^0-9a-f]", "");
        // A UUID string always yields 32 hex digits once the dashes are stripped, so this fixed
        // fallback only guards the substring calls below.
        if (hex.length() < 10) return "00000-00000";
        String head = hex.substring(0, 10);
        // For example, hex "3f9a1c07bd..." gives "3f9a1", a dash, then "c07bd", so the result is
        // always 11 characters.
        return head.substring(0, 5) + "-" + head.substring(5, 10);
    }

    /** True for store builds until the user has accepted the privacy policy. */
    public static boolean needsPrivacyConsent(Context context) {
        int source = BuildSourceUtil.cachedSource;
        // Zero means not yet resolved; the resolved value is cached in
        // BuildSourceUtil.cachedSource so the resource lookup runs once per process.
        if (source == 0) {
            // Resolve the build source once from its resource name; an unmatched name counts as bundled.
            String name = "";
            try {
                // Any failure leaves name empty, which matches no candidate and so falls back to 1
                // ("bundled").
                name = context.getResources().getString(R.string.BUILDSOURCE_NAME);
            } catch (Throwable ignored) {
            }
            int resolved = 1;
            for (int candidate : ControlPacketType.values(3)) {
                String candidateName;
                switch (candidate) {
                    case 1:
                        candidateName = "bundled";
                        break;
                    case 2:
                        candidateName = "play";
                        break;
                    case 3:
                        candidateName = "store";
                        break;
                    default:
                        throw null;
                }
                if (candidateName.equals(name)) { resolved = candidate; break; }
            }
            source = resolved;
            BuildSourceUtil.cachedSource = source;
        }
        // Only source 3 ("store") is gated; every other build source never asks for consent.
        if (source != 3) return false;
        return context.getSharedPreferences("ondevice_privacy_consent", Context.MODE_PRIVATE)
                .getInt("accepted_policy_version", 0)
                < 1;
    }

    /**
     * True when the device's primary locale is Chinese written in Simplified script. Falls back
     * to a CN / SG region check when the likely script cannot be resolved.
     */
    public static boolean isChineseRegion(Context context) {
        Locale locale = java.util.Locale.getDefault();
        try {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            if (locales != null && !locales.isEmpty()) locale = locales.get(0);
        } catch (Throwable ignored) {
            // No configuration → use the process default locale.
        }
        if (locale != null && "zh".equalsIgnoreCase(locale.getLanguage())) {
            // Decide by the likely script; on failure, fall back to the region.
            try {
                ULocale u = ULocale.forLocale(locale);
                // addLikelySubtags fills in a missing script, so plain "zh" or "zh-CN" resolves to
                // Hans while "zh-TW" resolves to Hant.
                u = ULocale.addLikelySubtags(u);
                String script = u.getScript();
                return "Hans".equalsIgnoreCase(script);
            } catch (Throwable ignored) {
                // This fallback only runs when the ICU lookup throws; a resolved non-Hans script
                // returns false without checking the country.
                String country = locale.getCountry();
                return "CN".equalsIgnoreCase(country) || "SG".equalsIgnoreCase(country);
            }
        }
        return false;
    }

    /** Ongoing notification for the Mac link service, optionally with a disconnect action. */
    public static Notification buildMacLinkNotification(MacLinkForegroundService svc,
            boolean paired, boolean showDisconnect) {
        Intent toApp = new Intent(svc, DraveTixMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent stopIntent = new Intent(svc, MacLinkForegroundService.class).setAction(
                "com.mirotra.andfiles.helper.action.MAC_LINK_DISCONNECT");
        Notification.Builder builder = new Notification.Builder(svc, "mac_link")
                .setSmallIcon(R.drawable.ic_notification_mark)
                .setContentTitle(svc.getString(paired
                        ? R.string.maclink_notif_connected
                        : R.string.maclink_notif_disconnected))
                .setContentIntent(PendingIntent.getActivity(svc, 4, toApp,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(-14498466)
                .setColorized(true);
        if (showDisconnect) {
            builder.addAction(new Notification.Action.Builder(null,
                    svc.getString(R.string.maclink_disconnect),
                    PendingIntent.getService(svc, 7, stopIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return builder.build();
    }

    public static SharedPreferences getWebServicePrefs(Context context) {
        return context.getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE);
    }

    /**
     * Reads at most {@code maxBytes} from {@code in} as UTF-8 and throws when the stream holds
     * more than that.
     */
    public static String readLimitedString(java.io.InputStream in, int maxBytes) throws java.io.IOException {
        // The whole limit is allocated up front, so maxBytes must be non-negative and small enough
        // to hold in memory.
        byte[] buf = new byte[maxBytes];
        int total = 0;
        // read may return fewer bytes than asked for, so the loop keeps filling until the buffer
        // is full or the stream ends.
        while (total < maxBytes) {
            int n = in.read(buf, total, maxBytes - total);
            if (n < 0) break;
            total += n;
        }
        // When the buffer is exactly full, one more read tells a stream of exactly maxBytes, which
        // is accepted, from a longer one, which is rejected.
        if (total == maxBytes && in.read() >= 0) {
            throw new java.io.IOException("signal response exceeds " + maxBytes + " bytes");
        }
        // If the cut falls inside a multi-byte character, that tail decodes to a replacement
        // character rather than failing.
        return new String(buf, 0, total, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Registers the FCM token with the relay when it changed or no wake id is stored yet, then
     *  hands the wake id to the agent. Skipped while privacy consent is still pending. */
    public static void registerFcmToken(Context context, String fcmToken) {
        // An empty token or pending consent returns before taking the lock, so no relay request
        // and no agent handoff happen.
        if (fcmToken == null || fcmToken.isEmpty() || needsPrivacyConsent(context)) return;
        synchronized (wakeIdLock) {
            SharedPreferences generatorWake = getWebServicePrefs(context);
            String wakeId = generatorWake.getString("wake_id", "");
            // A relay round-trip happens only on first registration or when the token differs from
            // the one stored with the current wake id.
            if (wakeId.isEmpty() || !fcmToken.equals(
                    context.getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE)
                            .getString("fcm_token", ""))) {
                try {
                    wakeId = requestWakeId(fcmToken);
                } catch (java.io.IOException e) {
                    Log.i("DraveTixWebWake", "register-token failed: " + e);
                    // When registration fails, the stored pair stays unchanged and the agent is
                    // not told anything, so the next call retries.
                    return;
                }
                // Token and wake id are written together inside the lock, so a reader holding
                // wakeIdLock never sees one without the other.
                context.getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fcm_token", fcmToken)
                        .putString("wake_id", wakeId)
                        .apply();
            }
            try {
                // The handoff runs even when nothing changed, so the agent gets the wake id on
                // every successful call.
                new AgentAdminClient().request("{\"op\":\"wake.id\",\"wakeId\":" + SyncProtocol.quoteJson(wakeId) + "}");
            } catch (Exception e) {
                Log.i("DraveTixWebWake", "wake.id handoff failed: " + e);
            }
        }
    }

    public static String requestWakeId(String fcmToken) throws java.io.IOException {
        String body = "{\"type\":1,\"token\":" + SyncProtocol.quoteJson(fcmToken) + "}";
        // The property dravetix.relay.base points the relay elsewhere (the tests at a stand-in on
        // loopback).
        String wakeId = SyncProtocol.getStringOr(
                SyncProtocol.parseJsonObject(
                        (String) new SignalRequest(body, 512).resolve(
                                System.getProperty("dravetix.relay.base", "https://rtc.relay.example")
                                        + "/register-token")),
                "wakeId", "");
        // Anything other than exactly 32 lowercase hex characters, including the "" default for a
        // missing field, is rejected before it is stored.
        if (!wakeId.matches("[0-9a-f]{32}")) {
            throw new java.io.IOException("register-token returned a malformed wakeId");
        }
        return wakeId;
    }

    /** Persists whether the web service is enabled. */
    public static void setWebEnabled(Context context, boolean enabled) {
        getWebServicePrefs(context).edit()
                .putBoolean("web_enabled", enabled)
                .apply();
    }

    /** Stored TURN server URL, or empty when none is set. */
    public static String getTurnUrl(Context context) {
        return getWebServicePrefs(context).getString("turn_url", "");
    }
}
