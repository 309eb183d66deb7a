package app.mirror;

import android.content.SharedPreferences;
import android.os.SystemClock;

import app.dradenex.ApkPathResolver;
import app.task.ActivationState;
import app.task.AgentAdminClient;
import app.task.TurnCredential;
import app.task.WebServiceHelper;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/**
 * The main screen's timed and row tasks, by kind: 0 status refresh, 1 dialog poll, 2 timer tick
 * (activation timeout and link TTL rotation), 3/4/5 the web, Mac and app rows of the intro dialog,
 * 6 fetch the links (on the executor), 7 the Mac app's help page, 8 the Mac row of the pairing
 * dialog, 9 build the screen once privacy consent is given.
 */
public final class MainTask implements Runnable {
    public final DraveTixMainActivity activity;
    public final int kind;

    public MainTask(DraveTixMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DraveTixMainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.lastRefreshAt = System.currentTimeMillis();
                activity.requestStatusRefresh();
                return;
            case 1:
                activity.requestStatusRefresh();
                activity.schedulePoll();
                return;
            case 2: {
                // An activation that has not brought the agent up within 30 s has failed.
                SharedPreferences prefs = WebServiceHelper.getWebServicePrefs(activity);
                long pendingSince = prefs.getLong("activation_pending_since", 0L);
                if (pendingSince > 0L && System.currentTimeMillis() - pendingSince >= 30000L) {
                    activity.onActivationFinished(false);
                }
                // A link past its rotate point is dropped and a fresh one fetched.
                if (activity.ttlDeadline > 0L && SystemClock.elapsedRealtime() >= activity.ttlRotateAt) {
                    activity.ttlDeadline = 0L;
                    activity.ttlTimerActive = false;
                    activity.executor.execute(new MainTask(activity, 6));
                } else {
                    activity.scheduleTtlRotate();
                }
                return;
            }
            case 3:
                openLink(activity.webUrl);
                return;
            case 4:
            case 8:
                openLink(activity.pairingUrl);
                return;
            case 5:
                activity.copyAndShare("https://" + (WebServiceHelper.isChineseRegion(activity)
                        ? "app.filebridge-cn.example" : "app.filebridge.example"));
                return;
            case 6:
                fetchLinks();
                return;
            case 9:
                activity.initLayout();
                if (activity.resumed) {
                    activity.startWebStateWatch();
                }
                return;
            default:
                activity.openHelpPage("mac_pairing");
        }
    }

    /** A known link is copied and shared; without one a fresh link is asked for. */
    private void openLink(String url) {
        if (url != null) {
            activity.copyAndShare(url);
            return;
        }
        activity.onPairingStarted();
        activity.pairingForMac = kind != 3;
        activity.executor.execute(new MainTask(activity, 6));
    }

    /**
     * Runs on the executor: signs a ticket, builds its connect code and, when the agent accepts
     * the code for the relay, the link https://app.relay.example#code for the web side and for
     * the Mac side that is on. The result is applied on the main thread.
     */
    private void fetchLinks() {
        DraveTixMainActivity activity = this.activity;
        ActivationState status = activity.serviceStatus;
        String url = null;
        long ttlMs = 0L;
        try {
            AgentAdminClient agent = activity.settingsStore;
            TurnCredential credential = agent.signTicket();
            long ticket = ApkPathResolver.decodeTicket(credential.ticket);
            if (ticket >= 0L) {
                String code = ApkPathResolver.encodeCode(128, ticket).compact;
                if (agent.checkRtcCode(code)) {
                    url = (WebServiceHelper.isChineseRegion(activity)
                            ? "https://app.relay-cn.example" : "https://app.relay.example") + "#" + code;
                    ttlMs = credential.ttlMs;
                }
            }
        } catch (Exception e) {
            // No link this time; the rows show it as unavailable.
        }
        String link = url;
        long ttl = ttlMs;
        activity.mainHandler.post(() -> {
            if (activity.isDestroyed()) {
                return;
            }
            activity.webUrl = status != null && status.enabled ? link : null;
            activity.pairingUrl = status != null && status.macEnabled ? link : null;
            if (ttl > 0L) {
                long now = SystemClock.elapsedRealtime();
                activity.ttlStartedAt = now;
                activity.ttlDeadline = now + ttl;
                activity.ttlRotateAt = now + ttl - 15000L;
                activity.ttlTimerActive = true;
                activity.scheduleTtlRotate();
            }
            activity.lastRefreshAt = System.currentTimeMillis();
            activity.scheduleRefresh();
            // A pairing that waited for this link copies the tapped row's link, or ends without one.
            if (activity.pairingPending) {
                activity.handlePairingUrl(activity.pairingForMac ? activity.pairingUrl : activity.webUrl);
                activity.pairingPending = false;
            }
            // Bound once the pending flag is clear, so neither row keeps the loading text.
            activity.bindUrlRow(activity.webUrlRow, activity.webUrl);
            activity.bindUrlRow(activity.macUrlRow, activity.pairingUrl);
            activity.schedulePoll();
        });
    }
}
