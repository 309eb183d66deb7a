/*
 * Main screen for a local web agent and pairing links. It builds the layout, reads the agent's
 * state through broadcasts and background status requests, and shows that state in toggle rows, a
 * web address, an account panel and pairing-link dialogs. Background work goes to one
 * single-thread executor. Every UI change and timer runs on a main-thread Handler, where
 * requestSequence numbers status requests, pairingGeneration counts pairing resets, and resumed
 * and refreshScheduled gate the timers. onResume registers the web-state receiver and starts a
 * refresh and a poll, and onPause undoes both. A pending-activation timestamp in the web-service
 * preferences keeps a progress dialog up until the Shizuku activation callbacks end it.
 */
package com.mirotra.andfiles.helper;

import app.task.ActivationState;
import app.task.AgentAdminClient;
import app.task.DispatchRunnable;
import app.task.MultiTaskDispatcher;
import app.task.PairingStateRunnable;
import app.task.PurchaseCompleteListener;
import app.task.PurchaseSubmitTask;
import app.task.RelayAccounts;
import app.task.SharingInfo;
import app.task.TaskRunnable;
import app.task.TaskRunner;
import app.task.WebServiceHelper;

import app.dradenex.DeviceSelection;

import app.mirror.ActivityRef;
import app.mirror.ActivityReceiver;
import app.mirror.AgentReconnectSwitchListener;
import app.mirror.DialogClickListener;
import app.mirror.DismissAction;
import app.mirror.LayoutPositioner;
import app.mirror.MainActivityTask;
import app.mirror.MainClickListener;
import app.mirror.MainClickListener2;
import app.mirror.MainTask;
import app.mirror.MultiActionClickListener;
import app.mirror.PlayerErrorListener;
import app.mirror.VideoPagerAdapter;

import util.HttpClient;

import widget.RoundOutlineProvider;
import widget.VideoPreparedListener;

import common.DeviceIdentity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.mirotra.andfiles.helper.ondevice.MacPairingForegroundService;
import com.mirotra.andfiles.helper.ondevice.WebServiceForegroundService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mirotra.andfiles.helper.activation.ShizukuActivator;
import moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Besides being the launcher screen, it receives ShizukuActivator's callbacks. Those callbacks are
 * at the bottom of the class and feed the same activation-pending marker and progress dialog that
 * updateActivationDialog manages.
 */
public final class DraveTixMainActivity extends Activity implements ShizukuActivator.Callback {

    public static final int[] introVideoRawIds = {
            R.raw.add_web_shortcut_zh,
            R.raw.add_web_shortcut_en
    };
    /**
     * One worker thread, so the consent task, status refreshes, pairing-URL fetches and TURN saves
     * run one at a time in submission order; onDestroy calls shutdownNow on it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every delayed runnable (refresh, poll, activation timeout, ttl) is posted here, so it runs
     * on the UI thread and can be cancelled by identity with removeCallbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AgentAdminClient settingsStore = new AgentAdminClient();

    /**
     * Set in initLayout from the installed package, or kept at the built-in fallback when the
     * lookup fails.
     */
    public long versionCode;
    public View statusRow;
    public ViewGroup contentContainer;
    public TextView titleText;
    public TextView webAddressText;
    public TextView relayText;
    public ViewPager pager;
    public View tabWeb;
    public View tabMac;
    public TextView tabTitle;
    public View webToggleRow;
    public View macToggleRow;
    public View bannerRow;
    public boolean isLargeScreen;
    public boolean hasSideLayout;
    public LinearLayout rowsContainer;
    public View signInRow;
    public View accountRow;
    public View loadingRow;
    public View expandToggleRow;
    public ImageView expandArrow;
    public TextView expandLabel;
    public View expandHeaderRow;
    public TextView versionText;
    public TextView helpLink;
    public View webHelpRow;
    public View macHelpRow;
    public Switch webSwitch;
    public View webAccessRow;
    public View webSettingsRow;
    public View webOpenRow;
    public View webCopyRow;
    public View webCopyHintRow;
    public Switch webAutoSwitch;
    public Switch macAutoSwitch;
    public View accountPanel;
    public DeviceIdentity relayBilling;
    public View relayAccountRow;
    public TextView relayAccountText;
    public Switch relaySwitch;
    public VideoView introVideo;
    /**
     * Slots for the two pager videos; entries stay null until filled, and syncVideoPlayback and
     * onDestroy skip null entries.
     */
    public final VideoView[] videoViews = new VideoView[2];
    public View webUrlRow;
    public View macUrlRow;
    /**
     * The dialog last shown through showBuilderDialog; schedulePoll only posts the poll while this
     * is non-null.
     */
    public AlertDialog currentDialog;
    public AlertDialog versionDialog;
    public AlertDialog activationDialog;
    /**
     * Starts false, so the rows in toggleViews are folded when initLayout first calls
     * updateExpandState.
     */
    public boolean expanded;
    public final ArrayList toggleViews = new ArrayList();
    /**
     * Volatile because the id is read off the main thread; requestStatusRefresh and onDestroy both
     * advance it.
     */
    public volatile int requestSequence;
    public String lastUrl;
    public String webUrl;
    public String pairingUrl;
    public boolean networkReady;
    public boolean webRequestPending;
    public boolean macRequestPending;
    /**
     * Becomes true only at the end of initLayout. Until then onResume, onPause,
     * onWindowFocusChanged and the video stop in onDestroy do nothing, which covers secondary
     * users and the consent path.
     */
    public boolean uiReady;
    /**
     * Last status from the agent; null means no answer yet, which requestStatus and
     * updateStatusViews treat as not running.
     */
    public ActivationState serviceStatus;
    /**
     * Null until applyState first runs, so the first call always sends a start or stop intent to
     * the foreground service.
     */
    public Boolean lastWebActive;
    public Boolean lastMacActive;
    public SharingInfo pairingState;
    public boolean pairingPending;
    /** Whether the pending link was asked for by the Mac row (else the web row). */
    public boolean pairingForMac;
    public boolean introShown;
    /**
     * Advanced by handlePairingUrl, resetPairing and onPairingStarted each time the pairing-link
     * state is dropped or restarted.
     */
    public int pairingGeneration;
    public boolean pendingWebDialog;
    public boolean pendingMacDialog;
    public boolean refreshScheduled;

    /**
     * 300000 ms is five minutes; scheduleRefresh fires 15 s before that interval runs out.
     */
    public long refreshIntervalMs = 300000L;
    public long lastRefreshAt;
    /**
     * Held as fields so removeCallbacks can cancel exactly these instances in onPause, onDestroy
     * and resetPairing.
     */
    public final MainTask refreshRunnable = new MainTask(this, 0);
    public final MainTask pollRunnable = new MainTask(this, 1);
    public final MainTask activationTimeoutRunnable = new MainTask(this, 2);

    /**
     * Posted by scheduleTtlRotate; both onPause and onDestroy remove it.
     */
    public final MainTask ttlRunnable = new MainTask(this, 2);
    /**
     * Volatile so values written off the main thread are seen by scheduleTtlRotate; onPause sets
     * the start time back to 0.
     */
    public volatile long ttlStartedAt;
    public volatile long ttlDeadline;
    public volatile long ttlRotateAt;
    /**
     * Set true in onResume and false first thing in onPause; scheduleTtlRotate and
     * syncVideoPlayback read it.
     */
    public volatile boolean resumed;

    public boolean ttlTimerActive;

    // The agent restart after an app update (PairingStateRunnable): the version asked for, until
    // when, and the last version a restart was asked for.
    public long takeoverVersion;
    public long takeoverDeadline;
    public long lastTakeoverVersion;
    // Set once the reconnect job is scheduled for a missing agent (SessionListUpdater).
    public boolean reconnectJobScheduled;

    /**
     * Registered in startWebStateWatch on every resume and unregistered in onPause, so it is only
     * live while the screen is in front.
     */
    public final ActivityReceiver webStateReceiver = new ActivityReceiver(this, 0);
    /**
     * Registered once in onCreate and unregistered in onDestroy, so it lives for the whole
     * activity.
     */
    public final ActivityReceiver agentReadyReceiver = new ActivityReceiver(this, 1);

    public static void setPaddingIfChanged(
            View v, int left, int top, int right, int bottom) {
        // Compares all four sides first, so repeated inset or layout callbacks with unchanged
        // values leave the view alone.
        if (v.getPaddingLeft() != left || v.getPaddingTop() != top
                || v.getPaddingRight() != right || v.getPaddingBottom() != bottom) {
            v.setPadding(left, top, right, bottom);
        }
    }

    /**
     * For example a device on release 14 at API 34 gives "Android 14 (API 34)".
     */
    public static String systemVersionLabel() {
        return "Android " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")";
    }

    /**
     * Finds the row inside root, not the activity, so it works on inflated dialog views. onClick
     * must not be null, because it runs on every tap.
     */
    public static View bindRow(View root, int rowId, int titleResId, Runnable onClick) {
        View row = root.findViewById(rowId);
        TextView titleView = row.findViewById(R.id.text_title);
        // A titleResId of 0 leaves the layout's own title text and visibility untouched.
        if (titleResId != 0) {
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
        }
        // ClickDispatcher(onClick, 3), inlined: pairing/ui/ClickDispatcher is not in this build.
        row.setOnClickListener(v -> onClick.run());
        // The row is returned so callers can keep it, as webUrlRow and macUrlRow are kept.
        return row;
    }

    /**
     * A null manufacturer or model becomes empty before joining. For example, an empty
     * manufacturer and model "M1" give " M1", which is trimmed to "M1".
     */
    public static String deviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String normalizedManufacturer = manufacturer == null ? "" : manufacturer.trim();
        String model = android.os.Build.MODEL;
        String normalizedModel = model == null ? "" : model.trim();
        String deviceName = (normalizedManufacturer + " " + normalizedModel).trim();
        // Both parts empty leaves an empty string after trim, shown as "-".
        return deviceName.isEmpty() ? "-" : deviceName;
    }

    /**
     * Only ticks while the screen is resumed and a TTL deadline exists; otherwise any post already
     * queued stays as it is.
     */
    public final void scheduleTtlRotate() {
        if (!resumed || ttlDeadline <= 0L) {
            return;
        }
        // Time left until the rotate moment, which can be negative once that moment has passed.
        long remaining = ttlRotateAt - SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(ttlRunnable);
        // The old post is removed first so only one is pending. The delay is clamped to 1..1500
        // ms: for example, 4000 ms remaining posts at 1500 ms, and -200 ms posts at 1 ms.
        mainHandler.postDelayed(ttlRunnable, Math.max(1L, Math.min(1500L, remaining)));
    }

    /**
     * Only runs while applyState has left refreshScheduled on; resetPairing, onPause and onDestroy
     * turn it off.
     */
    public final void scheduleRefresh() {
        if (!refreshScheduled) {
            return;
        }
        // Wall-clock age of the last refresh; a lastRefreshAt of 0 gives a huge age, which lands
        // on the 1000 ms floor.
        long elapsed = System.currentTimeMillis() - lastRefreshAt;
        long interval = refreshIntervalMs;
        // With the 300000 ms interval and a refresh 100000 ms ago, the delay is
        // 300000-100000-15000=185000 ms; a refresh 290000 ms ago gives -5000, raised to 1000.
        long delay = Math.max(1000L, interval - elapsed - 15000L);
        Handler handler = mainHandler;
        Runnable refresh = refreshRunnable;
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, delay);
    }

    /**
     * A null row, meaning its dialog was never shown, is ignored, so callers may pass webUrlRow or
     * macUrlRow at any time.
     */
    public final void bindUrlRow(View row, String url) {
        if (row == null) {
            return;
        }
        // Three states: a URL is shown with the row enabled. No URL while pairing is pending shows
        // the loading text, still enabled. No URL otherwise shows the unavailable text, disabled
        // and at 0.4 alpha.
        boolean hasUrl = url != null;
        boolean showLoading = !hasUrl && pairingPending;
        TextView urlText = row.findViewById(R.id.text_url);
        urlText.setText(!hasUrl
                ? getString(showLoading
                ? R.string.pairing_url_loading : R.string.pairing_url_unavailable)
                : url);
        row.setEnabled(hasUrl || showLoading);
        row.setAlpha(!hasUrl && !showLoading ? 0.4f : 1.0f);
    }

    /**
     * Runs once from onCreate, or through the consent task. It must run before uiReady is set,
     * because every later view field is assigned here.
     */
    public final void initLayout() {
        HttpClient.configure(getWindow());
        setContentView(R.layout.activity_main);
        View view = findViewById(R.id.scroll_root);
        // Layouts with a side column pad the content column and the right pane separately; without
        // one, the scroll root plays both parts and rightContent stays null.
        boolean hasSideLayout = getResources().getBoolean(R.bool.has_side_layout);
        View contentRoot = hasSideLayout ? findViewById(R.id.column_content) : view;
        View rightContent =
                hasSideLayout ? findViewById(R.id.right_content) : null;
        // The layout's own paddings are read before any insets arrive and handed to
        // LayoutPositioner, together with the shared insets slot.
        int initialLeft = view.getPaddingLeft();
        int initialTopContent = contentRoot.getPaddingTop();
        int initialRight = view.getPaddingRight();
        int initialBottomContent = contentRoot.getPaddingBottom();
        int initialTopRight = rightContent == null ? 0 : rightContent.getPaddingTop();
        int initialBottomRight = rightContent == null ? 0 : rightContent.getPaddingBottom();
        // A 640dp limit in pixels for the positioner, for example 1760 px at density 2.75.
        int scrollMaxWidth = dp(640);
        // One-element array handed to both the insets listener and the positioner, so both refer
        // to the same slot.
        Insets[] insetsHolder = {Insets.NONE};
        LayoutPositioner positioner = new LayoutPositioner(
                insetsHolder, view, hasSideLayout,
                initialLeft, initialRight, scrollMaxWidth,
                initialTopContent, initialBottomContent, contentRoot,
                rightContent, initialTopRight, initialBottomRight);
        // The MultiTaskDispatcher built with 12 receives window insets for the scroll root, with
        // the insets slot and the positioner.
        ViewCompat.setOnApplyWindowInsetsListener(
                view, new MultiTaskDispatcher(12, insetsHolder, positioner));
        // LayoutChangeListener(positioner, 2), inlined: pairing/ui/LayoutChangeListener is not in
        // this build. It runs the positioner only when the width changes.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) positioner.run();
        });
        // Every view lookup below assumes activity_main has these ids; a missing one leaves the
        // field null.
        statusRow = findViewById(R.id.row_status);
        contentContainer = (ViewGroup) findViewById(R.id.layout_content_container);
        titleText = (TextView) findViewById(R.id.text_main_title);
        TextView hintText = (TextView) findViewById(R.id.text_main_hint);
        webAddressText = (TextView) findViewById(R.id.text_content);
        relayText = (TextView) findViewById(R.id.text_relay);
        pager = (ViewPager) findViewById(R.id.pager_video);
        tabWeb = findViewById(R.id.tab_indicator_web);
        tabMac = findViewById(R.id.tab_indicator_mac);
        tabTitle = (TextView) findViewById(R.id.text_tab_title);
        webToggleRow = findViewById(R.id.row_toggle_web);
        macToggleRow = findViewById(R.id.row_toggle_mac);
        bannerRow = findViewById(R.id.row_banner);
        isLargeScreen = getResources().getBoolean(R.bool.look_large_screen);
        this.hasSideLayout = getResources().getBoolean(R.bool.has_side_layout);
        rowsContainer = (LinearLayout) findViewById(R.id.layout_rows);
        signInRow = findViewById(R.id.row_sign_in);
        accountRow = findViewById(R.id.row_account);
        loadingRow = findViewById(R.id.row_loading);
        expandToggleRow = findViewById(R.id.row_expand_toggle);
        expandLabel = (TextView) findViewById(R.id.text_expand_label);
        expandArrow = (ImageView) findViewById(R.id.image_expand_arrow);
        expandHeaderRow = findViewById(R.id.row_expand_header);
        versionText = (TextView) findViewById(R.id.text_version);
        helpLink = (TextView) findViewById(R.id.text_model_help);
        webHelpRow = findViewById(R.id.row_web_help);
        macHelpRow = findViewById(R.id.row_mac_help);
        // The rows that "Show more" shows, folded at first.
        toggleViews.add(webHelpRow);
        toggleViews.add(macHelpRow);
        // Must come after the two help rows are added and expandLabel and expandArrow are found.
        // Passing false sets the arrow without animating.
        updateExpandState(false);
        webSwitch = (Switch) findViewById(R.id.switch_web_enabled);
        webAccessRow = findViewById(R.id.row_web_access);
        webSettingsRow = findViewById(R.id.row_web_settings);
        webOpenRow = findViewById(R.id.row_web_open);
        webCopyRow = findViewById(R.id.row_web_copy);
        webCopyHintRow = findViewById(R.id.row_web_copy_hint);
        webAutoSwitch = (Switch) findViewById(R.id.switch_web_auto_open);
        macAutoSwitch = (Switch) findViewById(R.id.switch_mac_auto_open);
        accountPanel = findViewById(R.id.panel_account);
        relayAccountRow = findViewById(R.id.row_relay_account);
        relayAccountText = (TextView) findViewById(R.id.text_relay_account);
        relaySwitch = (Switch) findViewById(R.id.switch_relay);
        // Each clickable view gets its own MainClickListener built with this activity and a
        // distinct number.
        webAddressText.setOnClickListener(new MainClickListener(this, 9));
        relayText.setOnClickListener(new MainClickListener(this, 0));
        tabWeb.setOnClickListener(new MainClickListener(this, 1));
        tabMac.setOnClickListener(new MainClickListener(this, 2));
        findViewById(R.id.button_show_web_qr).setOnClickListener(new MainClickListener(this, 3));
        findViewById(R.id.row_mac_pairing).setOnClickListener(new MainClickListener(this, 4));
        findViewById(R.id.button_introduction).setOnClickListener(new MainClickListener(this, 5));
        findViewById(R.id.switch_introduction).setOnClickListener(new MainClickListener(this, 6));
        findViewById(R.id.button_about)
                .setOnClickListener(new MainClickListener(this, 7));
        expandToggleRow.setOnClickListener(new MainClickListener(this, 8));
        // The web switch uses a checked-change listener, so updateStatusViews calling setChecked
        // also reaches it when the state flips.
        webSwitch.setOnCheckedChangeListener(new AgentReconnectSwitchListener(this));
        findViewById(R.id.button_web_relay).setOnClickListener(new MainClickListener(this, 10));
        webOpenRow.setOnClickListener(new MainClickListener(this, 13));
        webCopyRow.setOnClickListener(new MainClickListener(this, 14));
        relayAccountRow.setOnClickListener(new MainClickListener(this, 15));
        relayAccountText.setOnClickListener(new MainClickListener(this, 16));
        helpLink.setOnClickListener(new MainClickListener(this, 17));
        webAutoSwitch.setOnClickListener(new MainClickListener(this, 18));
        macAutoSwitch.setOnClickListener(new MainClickListener(this, 19));
        // Sign-in through Credential Manager; the account panel is bound again with its result.
        signInRow.setOnClickListener(new MainClickListener2(this, signInRow,
                new DeviceIdentity[]{new DeviceIdentity(accountPanel, null, this)}, 0));
        // Fallback used only when the package lookup below throws NameNotFoundException.
        long currentVersionCode = 26091417L;
        try {
            android.content.pm.PackageManager packageManager = getPackageManager();
            android.content.pm.PackageInfo packageInfo =
                    packageManager.getPackageInfo(getPackageName(), 0);
            currentVersionCode = packageInfo.getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            // Keep fallback version code.
        }
        // The version text shows getVersionCodeText, which does its own lookup and falls back to
        // the unknown string rather than to this number.
        versionCode = currentVersionCode;
        versionText.setText(getVersionCodeText());
        // LayoutChangeListener(this, 1), inlined (not in this build): the pager is 0.6 times as
        // tall as it is wide, set only on a real change.
        pager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int videoWidth = right - left;
            if (videoWidth > 0) {
                // Dividing by 1.6666666 gives 0.6 of the width; for example, a 1000 px wide pager
                // gets 600 px.
                int pagerHeight = Math.round(videoWidth / 1.6666666f);
                if (pager.getLayoutParams().height != pagerHeight) {
                    pager.getLayoutParams().height = pagerHeight;
                    pager.requestLayout();
                }
            }
        });
        // The adapter comes before the page listener and the first tab selection, so page 0's
        // video views can be set up.
        pager.setAdapter(new VideoPagerAdapter(this));
        ViewPager viewPager = pager;
        ActivityRef pagerRef = new ActivityRef(this);
        // ActivityRef hears the pager's page changes.
        viewPager.addOnPageChangeListener(pagerRef);
        // With the tab title still empty, selectTab sets it at once instead of fading it.
        selectTab(0);
        // Reads the dialog-opening extras of the launch intent; onNewIntent does the same for
        // later intents.
        handleIntentFlags(getIntent());
        // From here on, lifecycle methods act on the views found above.
        uiReady = true;
        // Request code 1. The result of the request is not needed to build the screen.
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    /**
     * A null URL while pairing is pending means the fetch gave nothing. A new generation starts,
     * both rows fall back to unavailable, polling resumes and a status refresh is asked for.
     */
    public final void handlePairingUrl(String url) {
        if (pairingPending && url == null) {
            pairingGeneration += 1;
            pairingPending = false;
            bindUrlRow(webUrlRow, null);
            bindUrlRow(macUrlRow, null);
            schedulePoll();
            requestStatusRefresh();
            return;
        }
        // Any other case shares the URL; a null URL when nothing was pending ends in copyAndShare
        // doing nothing.
        copyAndShare(url);
    }

    /**
     * Puts the URL on the clipboard first, then opens the system share chooser with it as plain
     * text.
     */
    public final void copyAndShare(String url) {
        if (url == null) {
            return;
        }
        // getSystemService may give null here; the clipboard step is skipped then, but sharing
        // still runs.
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        if (clipboard != null) {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("DraveTix", url));
        }

        // Any failure to start the chooser is swallowed, so the clipboard copy is the only visible
        // result.
        try {
            Intent action = new Intent(Intent.ACTION_SEND).setType("text/plain");
            Intent chooser = Intent.createChooser(
                    action.putExtra(Intent.EXTRA_TEXT, url), null);
            startActivity(chooser);
        } catch (Throwable ignored) {
            // Keep quiet when share target is unavailable.
        }
    }

    /**
     * Used when activation fails. The positive button builds a DialogClickListener with 6, and
     * cancel only closes.
     */
    public final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(R.string.dialog_message_failed)
                .setPositiveButton(R.string.dialog_button_contact_support,
                        new DialogClickListener(this, 6))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Whichever dialog was there before is replaced in currentDialog. schedulePoll only posts
     * while currentDialog is non-null, and DismissAction(this, 1) runs when the dialog closes.
     */
    public final void showBuilderDialog(AlertDialog.Builder builder) {
        currentDialog = builder.create();
        // getWindow can be null before the dialog is shown; the rounded background is skipped
        // then.
        if (currentDialog.getWindow() != null) {
            currentDialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.dialog_rounded_background);
        }
        currentDialog.setOnDismissListener(new DismissAction(this, 1));
        currentDialog.show();
    }

    /**
     * The callback is handed to MultiActionClickListener together with the dialog; both radio
     * buttons share that one listener.
     */
    public final void showChoiceDialog(int titleId, int messageId,
            DeviceSelection currentSelection,
            Consumer callback) {
        View view =
                getLayoutInflater().inflate(R.layout.dialog_choice, null);
        TextView message = (TextView) view.findViewById(R.id.text_dialog_message);
        message.setText(messageId);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // Only DeviceSelection.OFF checks the off button; any other value, including null, checks
        // the same-LAN button.
        int checkedId = currentSelection == DeviceSelection.OFF
                ? R.id.radio_select_off : R.id.radio_select_same_lan;
        radioGroup.check(checkedId);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(view)
                .show();
        MultiActionClickListener optionClickListener =
                new MultiActionClickListener(2, dialog, callback);
        int[] radioIds = {R.id.radio_select_same_lan, R.id.radio_select_off};
        for (int i = 0; i < radioIds.length; i++) {
            View radioButton = view.findViewById(radioIds[i]);
            radioButton.setOnClickListener(optionClickListener);
        }
    }

    /**
     * requestStatus shows a network alert and returns false when the agent's network isn't ready,
     * so no dialog opens then.
     */
    public final void showIntroVideoDialog() {
        if (!requestStatus(R.string.dialog_title_android_intro, false)) {
            return;
        }
        // The guide video is set up on inflated views. clipToRoundedOutline gives it and the two
        // cards 12dp rounded corners.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_intro, null, false);
        introVideo = (VideoView) dialogView.findViewById(R.id.video_guide);
        clipToRoundedOutline(introVideo);
        introVideo.setOnPreparedListener(new VideoPreparedListener(this, 1));
        introVideo.setOnErrorListener(new PlayerErrorListener(0));
        String videoUrl = "android.resource://" + getPackageName() + "/2131623941";
        introVideo.setVideoURI(Uri.parse(videoUrl));
        introVideo.start();
        clipToRoundedOutline(dialogView.findViewById(R.id.card_waydroid));
        clipToRoundedOutline(dialogView.findViewById(R.id.card_web_pair));
        // webUrlRow and macUrlRow now point into this dialog, so later bindUrlRow calls from
        // pairing updates reach it.
        webUrlRow = bindRow(dialogView, R.id.row_dialog_web, 0, new MainTask(this, 3));
        macUrlRow = bindRow(dialogView, R.id.row_dialog_mac, 0, new MainTask(this, 4));
        // The app-download row gets a fixed https address whose host depends on
        // WebServiceHelper.isChineseRegion; it is always enabled because its URL is never null.
        bindUrlRow(bindRow(dialogView, R.id.row_dialog_apk, R.string.copy_and_share_url, new MainTask(this, 5)),
                "https://" + (WebServiceHelper.isChineseRegion(this)
                        ? "app.filebridge-cn.example" : "app.filebridge.example"));
        // Shows whatever URLs are known now: loading text if pairing is pending, or the
        // unavailable state.
        bindUrlRow(webUrlRow, webUrl);
        bindUrlRow(macUrlRow, pairingUrl);
        schedulePoll();
        bindSupportRow(dialogView);
        // The OK button only closes. The neutral button builds a DialogClickListener with 1.
        showBuilderDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_intro)
                .setView(dialogView)
                .setNeutralButton(R.string.do_not_show_again,
                        new DialogClickListener(this, 1))
                .setPositiveButton(android.R.string.ok, null));
        // getButton only gives a button once the dialog is shown, which showBuilderDialog has
        // done.
        TextView neutralButton = (TextView) currentDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTextColor(getColor(R.color.color_theme_bg));
        }
    }

    /**
     * Called from onResume after the layout exists. It re-registers the receiver that onPause
     * removed, then asks for fresh status and restarts the poll and videos.
     */
    public final void startWebStateWatch() {
        IntentFilter filter =
                new IntentFilter("com.mirotra.andfiles.helper.action.WEB_STATE_CHANGED");
        registerReceiver(webStateReceiver, filter, 4);
        requestStatusRefresh();
        schedulePoll();
        syncVideoPlayback();
        // The intro video may be open in a dialog left over from before the pause; it is resumed
        // here.
        if (introVideo != null && !introVideo.isPlaying()) {
            introVideo.start();
        }
    }

    /**
     * Drops every pairing link: periodic refreshes stop, a new generation begins, and both rows go
     * to unavailable unless pairing is pending.
     */
    public final void resetPairing() {
        refreshScheduled = false;
        mainHandler.removeCallbacks(refreshRunnable);
        pairingGeneration += 1;
        webUrl = null;
        pairingUrl = null;
        bindUrlRow(webUrlRow, null);
        bindUrlRow(macUrlRow, null);
        // Runs last, so the poll sees the cleared pairingUrl and restarts only if a dialog is open
        // and pairing isn't pending.
        schedulePoll();
    }

    /**
     * The dialog follows the stored activation_pending_since marker: it is shown while the marker
     * is positive and the activity is alive, and taken down otherwise.
     */
    public final void updateActivationDialog() {
        SharedPreferences prefs = WebServiceHelper.getWebServicePrefs(this);
        long pendingSince = prefs.getLong("activation_pending_since", 0L);
        // A finishing or destroyed activity gets no new dialog, which would fail to attach to its
        // window.
        if (pendingSince > 0L && !isFinishing() && !isDestroyed()) {
            // Built at most once, so repeated calls while pending don't stack dialogs; it can't be
            // cancelled by the user.
            if (activationDialog == null) {
                activationDialog =
                        new AlertDialog.Builder(this, R.style.ThemeOverlay_Main_AlertDialog_ProgressBar)
                .setView(getLayoutInflater().inflate(R.layout.dialog_progress, null, false))
                .setCancelable(false)
                .show();
            }
            return;
        }
        // No marker, or a dying activity: any dialog is dismissed and the field cleared, so a
        // later pending state builds a new one.
        Dialog existing = activationDialog;
        if (existing != null) {
            existing.dismiss();
            activationDialog = null;
        }
    }

    /**
     * At most one pager video plays, the one at the current page, and only while resumed. With
     * page 1 current, videoViews[0] is paused and videoViews[1] started.
     */
    public final void syncVideoPlayback() {
        for (int i = 0; i < videoViews.length; i++) {
            VideoView videoView = videoViews[i];
            if (videoView != null) {
                // Reads pager, so this is only safe after initLayout; every caller checks uiReady
                // or runs after layout.
                boolean shouldPlay = resumed && i == pager.getCurrentItem();
                if (shouldPlay && !videoView.isPlaying()) {
                    videoView.start();
                } else if (!shouldPlay && videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        }
    }

    /**
     * A missing package or a null versionName both give the localized unknown string.
     */
    public final String getVersionName() {
        try {
            android.content.pm.PackageManager packageManager = getPackageManager();
            android.content.pm.PackageInfo packageInfo =
                    packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return versionName == null ? getString(R.string.util_unknown) : versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            return getString(R.string.util_unknown);
        }
    }

    /**
     * Shows or hides every view in toggleViews by expanded, and sets the label and arrow to match.
     */
    public final void updateExpandState(boolean animate) {
        for (int i = 0; i < toggleViews.size(); i++) {
            View view = (View) toggleViews.get(i);
            int visibility = expanded ? View.VISIBLE : View.GONE;
            view.setVisibility(visibility);
        }
        expandLabel.setText(
                expanded ? R.string.button_collapse : R.string.button_expand);
        float rotation = expanded ? 180.0f : 0.0f;
        // Cancels any running rotation first, so a fast second tap ends at the new angle rather
        // than the old target.
        expandArrow.animate().cancel();
        if (animate) {
            expandArrow.animate().rotation(rotation).setDuration(200L).start();
        } else {
            expandArrow.setRotation(rotation);
        }
    }

    /**
     * Applied to the intro video and the dialog cards so their content is clipped at rounded
     * corners.
     */
    public final void clipToRoundedOutline(View view) {
        // 12dp converted to pixels; at density 2.0 the radius is 24 px.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f,
                getResources().getDisplayMetrics());
        // Clip the view to a rounded outline with a 12dp radius.
        view.setOutlineProvider(new RoundOutlineProvider(1, radius));
        view.setClipToOutline(true);
    }

    /**
     * url must not be null, as equals is called on it. An address equal to the stored one changes
     * nothing.
     */
    public final void saveTurnUrl(String url) {
        if (url.equals(WebServiceHelper.getTurnUrl(this))) {
            return;
        }
        // An empty address stores "" as turn_url and resets the relay accounts at once on the main
        // thread, without a progress dialog.
        if (url.isEmpty()) {
            SharedPreferences webServicePrefs = WebServiceHelper.getWebServicePrefs(this);
            webServicePrefs.edit()
                    .putString("turn_url", "")
                    .apply();
            RelayAccounts.reset(this);
            updateRelayLabel();
            return;
        }
        // The blocking progress dialog is shown before the save starts and handed to the task.
        AlertDialog progressDialog = new AlertDialog.Builder(this,
                R.style.ThemeOverlay_Main_AlertDialog_ProgressBar)
                .setView(getLayoutInflater().inflate(R.layout.dialog_progress, null, false))
                .setCancelable(false)
                .show();
        // TaskRunner builds with 11 and receives the URL and the dialog; it runs behind any
        // earlier executor work.
        executor.execute(
                new TaskRunner(this, url, progressDialog, 11));
    }

    /**
     * Any pending poll is always cancelled first, so each call leaves at most one.
     */
    public final void schedulePoll() {
        Handler handler = mainHandler;
        Runnable poll = pollRunnable;
        handler.removeCallbacks(poll);
        // A 20 s poll is reposted only while a dialog is open, no pairing URL is known and no
        // pairing is pending.
        if (currentDialog != null && pairingUrl == null && !pairingPending) {
            handler.postDelayed(poll, 20000L);
        }
    }

    /**
     * The version and the support button are set up the same way in the intro dialog and the
     * pairing dialog.
     */
    public final void bindSupportRow(View dialogView) {
        TextView versionText = (TextView) dialogView.findViewById(R.id.text_dialog_version);
        // The version string is formatted with the fixed argument 5.
        versionText.setText(getString(R.string.dialog_version_info, 5));
        dialogView.findViewById(R.id.button_dialog_open_github)
                .setOnClickListener(new MainClickListener(this, 11));
    }

    /**
     * Each extra only sets the matching pending flag for later use.
     */
    public final void handleIntentFlags(Intent intent) {
        if (intent == null) {
            return;
        }
        // The extra is removed and the intent stored back, so getIntent no longer carries it and
        // the same launch doesn't ask twice.
        boolean openWebDialog = intent.getBooleanExtra("com.mirotra.andfiles.helper.OPEN_WEB_DIALOG", false);
        if (openWebDialog) {
            pendingWebDialog = true;
            intent.removeExtra("com.mirotra.andfiles.helper.OPEN_WEB_DIALOG");
            setIntent(intent);
        }
        boolean openMacDialog = intent.getBooleanExtra("com.mirotra.andfiles.helper.OPEN_MAC_DIALOG", false);
        if (openMacDialog) {
            pendingMacDialog = true;
            intent.removeExtra("com.mirotra.andfiles.helper.OPEN_MAC_DIALOG");
            setIntent(intent);
        }
    }

    /**
     * Builds a plain ACTION_VIEW intent with the AndroidX Custom Tabs extras, so a browser that
     * supports them opens a tinted tab and others open the URL normally.
     */
    public final Intent buildCustomTabIntent(Uri url) {
        int toolbarColor = getColor(R.color.color_surface_container);
        // Forces full alpha on the theme color, so the toolbar color is always opaque.
        toolbarColor |= 0xff000000;
        int uiMode = getResources().getConfiguration().uiMode;
        // The UI_MODE_NIGHT bits of the configuration; a night value picks scheme 2, otherwise
        // scheme 1.
        boolean isNight = (uiMode & 0x30) == 0x20;
        Bundle toolbarColors = new Bundle();
        toolbarColors.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
        toolbarColors.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", toolbarColor);
        Bundle colorSchemeParams = new Bundle();
        // The per-scheme bundle is keyed by the scheme number as text, matching the COLOR_SCHEME
        // extra below.
        colorSchemeParams.putBundle(isNight ? "2" : "1", toolbarColors);
        Bundle sessionExtras = new Bundle();
        // A SESSION extra, even a null binder, is what marks the intent as a Custom Tabs request.
        sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null);
        int colorScheme = isNight ? 2 : 1;
        String packageName = getPackageName();
        // Title visibility 1 asks the tab to show the page title, and the referrer names this
        // app's package.
        return new Intent(Intent.ACTION_VIEW, url)
                .putExtras(sessionExtras)
                .putExtras(toolbarColors)
                .putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", colorScheme)
                .putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME_PARAMS", colorSchemeParams)
                .putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + packageName));
    }

    /**
     * Rounds dp to pixels with the display density; for example, dp(20) at density 2.75 is 55.
     */
    public final int dp(int value) {
        return Math.round(
                value * getResources().getDisplayMetrics().density);
    }

    /**
     * Marks a pairing-link fetch as started: both rows show the loading text and the poll stops
     * until the fetch ends.
     */
    public final void onPairingStarted() {
        // The poll is cancelled even when pairing was already pending.
        mainHandler.removeCallbacks(pollRunnable);
        // A second start while pending doesn't bump the generation again.
        if (pairingPending) {
            return;
        }
        pairingGeneration += 1;
        pairingPending = true;
        bindUrlRow(webUrlRow, null);
        bindUrlRow(macUrlRow, null);
    }

    /**
     * Gives the long version code as text, or the unknown string when the package lookup fails.
     */
    public final String getVersionCodeText() {
        try {
            android.content.pm.PackageManager packageManager = getPackageManager();
            android.content.pm.PackageInfo packageInfo =
                    packageManager.getPackageInfo(getPackageName(), 0);
            long versionCode = packageInfo.getLongVersionCode();
            return String.valueOf(versionCode);
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            return getString(R.string.util_unknown);
        }
    }

    /**
     * Returns false and shows an alert titled with titleResId while the network isn't ready.
     * Otherwise it returns true, possibly after queueing a MainActivityTask.
     */
    public final boolean requestStatus(int titleResId, boolean isPairing) {
        if (!networkReady) {
            new AlertDialog.Builder(this)
                    .setTitle(titleResId)
                    .setMessage(R.string.dialog_message_network_not_ready)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        Executor exec = executor;
        if (isPairing) {
            ActivationState currentActivationState = serviceStatus;
            // With isPairing, a status that is missing or has macEnabled off queues task 2 once,
            // guarded by webRequestPending.
            if ((currentActivationState == null || !currentActivationState.macEnabled) && !webRequestPending) {
                webRequestPending = true;
                exec.execute(new MainActivityTask(this, true, 2));
            }
        } else {
            ActivationState currentActivationState = serviceStatus;
            // Otherwise a status that is missing or has enabled off queues task 1 once, guarded by
            // macRequestPending; the guard stays set until something clears it.
            if ((currentActivationState == null || !currentActivationState.enabled) && !macRequestPending) {
                macRequestPending = true;
                exec.execute(new MainActivityTask(this, true, 1));
            }
        }
        // True means the caller may open its dialog; any background task started above runs on its
        // own.
        return true;
    }

    /**
     * The receiver is registered before the user check, so onDestroy's unregister always has a
     * match.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before initLayout calls setContentView.
        setTheme(R.style.Theme_Main);
        IntentFilter agentReadyFilter =
                new IntentFilter("com.mirotra.andfiles.helper.action.AGENT_READY");
        // Only senders holding the DUMP permission can deliver AGENT_READY to this receiver.
        registerReceiver(agentReadyReceiver, agentReadyFilter,
                "android.permission.DUMP", null, 2);
        // Android numbers app UIDs in blocks of 100000 per user, so the quotient is the user
        // number.
        int userId = android.os.Process.myUid() / 100000;
        // Only the primary user (user 0) gets the full UI.
        if (userId == 0) {
            // With consent still needed, the consent task runs on the executor with the app
            // context, and the layout is not built here.
            if (WebServiceHelper.needsPrivacyConsent(this)) {
                Context appContext = getApplicationContext();
                TaskRunnable consentTask =
                        new TaskRunnable(24, this, appContext);
                executor.execute(consentTask);
            } else {
                initLayout();
            }
        } else {
            // A user other than 0 sees only this blocking dialog; uiReady stays false, so
            // lifecycle methods skip their UI work.
            versionDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_message_version_limit)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 0))
                    .show();
        }
    }

    /**
     * webStateReceiver is left alone here because onPause already unregistered it.
     */
    @Override public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(agentReadyReceiver);
        // HttpClient.shutdown(): not in this build; what it shut down is not in the tree
        // (util.HttpClient is the window helper, as in the setup activity).
        // Advancing the sequence moves it past the id of any refresh still running on the
        // executor.
        requestSequence += 1;
        // Every timer is stopped, so nothing runs on the main handler after the activity is gone.
        refreshScheduled = false;
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(activationTimeoutRunnable);
        mainHandler.removeCallbacks(ttlRunnable);
        // Open dialogs are dismissed here, so no dialog window is left attached to a destroyed
        // activity.
        Dialog dialog = currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = versionDialog;
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        // The videos only exist if the layout was built.
        if (uiReady) {
            for (VideoView videoView : videoViews) {
                if (videoView == null) {
                    continue;
                }
                videoView.stopPlayback();
            }
        }
        // shutdownNow interrupts a task in progress and drops queued ones.
        executor.shutdownNow();
    }

    /**
     * Used when the activity is brought back with a new intent, for example to open a dialog.
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first, so getIntent matches what handleIntentFlags then edits.
        setIntent(intent);
        handleIntentFlags(intent);
    }

    /**
     * Undoes onResume's work: the receiver, every main-handler timer and the playing videos.
     */
    @Override public final void onPause() {
        super.onPause();
        // Set before the uiReady check, so scheduleTtlRotate stops reposting even when the UI was
        // never built.
        resumed = false;
        if (!uiReady) {
            return;
        }
        // Only unregistered when uiReady, matching onResume, which only registers then.
        unregisterReceiver(webStateReceiver);
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(activationTimeoutRunnable);
        mainHandler.removeCallbacks(ttlRunnable);
        // The TTL timer state is reset, so the next resume starts it fresh.
        ttlTimerActive = false;
        ttlStartedAt = 0L;
        refreshScheduled = false;
        syncVideoPlayback();
        if (introVideo != null && introVideo.isPlaying()) {
            introVideo.pause();
        }
        // Logs that the TTL timer stopped, tagged DraveTixOnDevice.
        Log.i("DraveTixOnDevice", "ttl-rotate-timer stopped (onPause)");
    }

    /**
     * Sets resumed before the uiReady check, so scheduleTtlRotate sees it even on screens without
     * the full UI.
     */
    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        if (!uiReady) {
            return;
        }
        // Registers the receiver, starts a status refresh and a poll, and resumes videos.
        startWebStateWatch();
    }

    /**
     * Videos are synced again when focus returns, for example after a dialog or the shade.
     */
    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (uiReady && hasFocus) {
            syncVideoPlayback();
        }
    }

    /**
     * Any failure, such as no app able to open the URL, becomes a short toast instead of a crash.
     */
    public final void openUrl(String url) {
        try {
            Intent intent = buildCustomTabIntent(Uri.parse(url));
            startActivity(intent);
        } catch (Throwable ignored) {
            // The toast says no browser is installed.
            Toast.makeText(this, R.string.toast_no_browsers_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With pairingState connected, only an information dialog is shown; no link is fetched.
     */
    public final void showPairingDialog() {
        SharingInfo pairingState = this.pairingState;
        // The remote flag picks the message and adds a learn-more button built with
        // DialogClickListener 2.
        if (pairingState != null && pairingState.connected) {
            boolean isChinese = pairingState.remote;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_sharing)
                    .setMessage(isChinese ? R.string.dialog_message_sharing_non_signed : R.string.dialog_message_sharing)
                    .setPositiveButton(android.R.string.ok, null);
            // The neutral button exists only when added, so getButton can return null below.
            if (isChinese) {
                builder.setNeutralButton(R.string.util_learn_more, new DialogClickListener(this, 2));
            }
            TextView neutralButton = (TextView) builder.show().getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(getColor(R.color.color_theme_bg));
            }
            return;
        }
        // Same network gate as the intro dialog, with isPairing true.
        if (!requestStatus(R.string.dialog_title_sharing, true)) {
            return;
        }
        // The pairing card gets rounded corners, and the note turns the app name into a tappable
        // link.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_mac_pairing, null, false);
        View cardView = dialogView.findViewById(R.id.card_pair);
        clipToRoundedOutline(cardView);
        TextView macNote = (TextView) dialogView.findViewById(R.id.text_dialog_mac_note);
        MainTask helpTask = new MainTask(this, 7);
        String appName = getString(R.string.dialog_mac_app_name);
        String helpText = getString(
                R.string.dialog_message_mac_pairing_note,
                new Object[]{appName});
        // The span covers the first place where the app name appears in the formatted note.
        int appNameIndex = helpText.indexOf(appName);
        SpannableString spannableString = new SpannableString(helpText);
        // LinkSpan(this, helpTask), inlined: pairing/ui/LinkSpan is not in this build. The link
        // runs the task and is drawn in R.color.text24 without underline.
        ClickableSpan helpSpan = new ClickableSpan() {
            @Override public void onClick(View widget) {
                helpTask.run();
            }

            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(getColor(R.color.text24));
                paint.setUnderlineText(false);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps the link from growing if text is added at either edge.
        spannableString.setSpan(helpSpan,
                appNameIndex, appNameIndex + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        macNote.setText(spannableString);
        // LinkMovementMethod is needed for a ClickableSpan in a TextView to receive taps.
        macNote.setMovementMethod(LinkMovementMethod.getInstance());
        // Only macUrlRow is rebound here; webUrlRow keeps whatever it last pointed to.
        macUrlRow = bindRow(dialogView, R.id.row_dialog_mac, 0, new MainTask(this, 8));
        bindUrlRow(macUrlRow, pairingUrl);
        schedulePoll();
        bindSupportRow(dialogView);
        // The close button builds a DialogClickListener with 3; OK only dismisses.
        showBuilderDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_sharing)
                .setView(dialogView)
                .setNeutralButton(R.string.button_close_mac_pairing, new DialogClickListener(this, 3))
                .setPositiveButton(android.R.string.ok, null));
        TextView neutralButton = (TextView) currentDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setTextColor(getColor(R.color.color_theme_bg));
        }
    }

    /**
     * Builds the help-site address from the regional host and three query parameters, then opens
     * it through openUrl.
     */
    public final void openHelpPage(String source) {
        boolean isChinese = WebServiceHelper.isChineseRegion(this);
        String siteHost = isChinese ? "filebridge-cn.example" : "filebridge.example";
        // For example, source "about" gives the host followed by
        // ?utm_source=android_helper&utm_medium=app&utm_content=about.
        openUrl(Uri.parse("https://" + siteHost).buildUpon()
                .appendQueryParameter("utm_source", "android_helper")
                .appendQueryParameter("utm_medium", "app")
                .appendQueryParameter("utm_content", source)
                .build().toString());
    }

    /**
     * Turns one status answer into foreground-service starts or stops, toggle-row states, and
     * either a pairing fetch or the next refresh.
     */
    public final void applyState(boolean webEnabled, ActivationState activationState) {
        Boolean lastMacActive;
        // When webEnabled is false, both rows only show the cloud or connected state, are never
        // selected, and pairing is reset.
        if (!webEnabled) {
            View webToggleRow = this.webToggleRow;
            boolean cloudActivated = serviceStatus != null && serviceStatus.connected;
            webToggleRow.setSelected(false);
            webToggleRow.setActivated(cloudActivated);
            webToggleRow.setContentDescription(
                    getString(cloudActivated ? R.string.toggle_status_cloud_active : R.string.toggle_status_inactive));
            View macToggleRow = this.macToggleRow;
            SharingInfo pairingState = this.pairingState;
            boolean macActivated = pairingState != null && pairingState.connected;
            macToggleRow.setSelected(false);
            macToggleRow.setActivated(macActivated);
            macToggleRow.setContentDescription(
                    getString(macActivated ? R.string.toggle_status_primary_host : R.string.toggle_status_mac_pairing_active));
            resetPairing();
            return;
        }
        // A null activationState counts as both web and mac inactive.
        boolean webIsLocallyActive = false;
        if (activationState != null) {
            webIsLocallyActive = activationState.enabled;
        }
        boolean macIsLocallyActive = activationState != null && activationState.macEnabled;
        Boolean lastWebActive = this.lastWebActive;
        // The service is only told about changes. For example, with lastWebActive null and enabled
        // true, WEB_FGS_START is sent once, and later calls with true send nothing.
        if (lastWebActive == null || lastWebActive.booleanValue() != webIsLocallyActive) {
            this.lastWebActive = webIsLocallyActive;
            Intent foregroundServiceIntent =
                    new Intent(this, WebServiceForegroundService.class)
                            .setAction(webIsLocallyActive
                                    ? "com.mirotra.andfiles.helper.action.WEB_FGS_START" : "com.mirotra.andfiles.helper.action.WEB_FGS_STOP");
            // Starting uses startForegroundService; stopping uses a plain startService call
            // carrying the STOP action, so a service already in the foreground can stop itself.
            if (webIsLocallyActive) {
                startForegroundService(foregroundServiceIntent);
            } else {
                startService(foregroundServiceIntent);
            }
        }
        // The same change-only rule applies to the mac pairing service.
        lastMacActive = this.lastMacActive;
        if (lastMacActive == null || lastMacActive.booleanValue() != macIsLocallyActive) {
            this.lastMacActive = macIsLocallyActive;
            Intent macServiceIntent =
                    new Intent(this, MacPairingForegroundService.class)
                            .setAction(macIsLocallyActive
                                    ? "com.mirotra.andfiles.helper.action.MAC_PAIRING_START" : "com.mirotra.andfiles.helper.action.MAC_PAIRING_STOP");
            if (macIsLocallyActive) {
                startForegroundService(macServiceIntent);
            } else {
                startService(macServiceIntent);
            }
        }
        // selected shows the local state and activated the cloud or connected state; the content
        // description prefers the cloud or connected text.
        View webToggleRow = this.webToggleRow;
        boolean cloudActivated = serviceStatus != null && serviceStatus.connected;
        webToggleRow.setSelected(webIsLocallyActive);
        webToggleRow.setActivated(cloudActivated);
        webToggleRow.setContentDescription(getString(cloudActivated ? R.string.toggle_status_cloud_active
                : (webIsLocallyActive ? R.string.toggle_status_active : R.string.toggle_status_inactive)));
        View macToggleRow = this.macToggleRow;
        SharingInfo pairingState = this.pairingState;
        boolean macActivated = pairingState != null && pairingState.connected;
        macToggleRow.setSelected(macIsLocallyActive);
        macToggleRow.setActivated(macActivated);
        macToggleRow.setContentDescription(getString(macActivated
                ? R.string.toggle_status_primary_host
                : (macIsLocallyActive ? R.string.toggle_status_paired : R.string.toggle_status_mac_pairing_active)));
        // With neither side active, all pairing links are dropped.
        if (!webIsLocallyActive && !macIsLocallyActive) {
            resetPairing();
            return;
        }
        // Turned on before either branch, so scheduleRefresh and later refreshes are allowed.
        refreshScheduled = true;
        // No link yet: MainTask 6 runs on the executor instead of waiting for the timer.
        if (pairingUrl == null) {
            MainTask refreshStatusTask = new MainTask(this, 6);
            executor.execute(refreshStatusTask);
            return;
        }
        // A link is already known, so only the next refresh is timed.
        scheduleRefresh();
    }

    /**
     * Sends a status request to the executor, numbered so the runnable can tell whether a newer
     * request replaced it.
     */
    public final void requestStatusRefresh() {
        // Pre-increment: every request gets a new id, one above any id handed out before.
        int requestId = ++requestSequence;
        // networkReady is read on the main thread and passed in, so the runnable sees the value
        // from when the request was made.
        boolean networkWasReady = networkReady;
        executor.execute(new PairingStateRunnable(this, requestId, networkWasReady, 1));
    }

    /**
     * A plain label: neutral color, 14sp text and 14dp padding on every side.
     */
    public final TextView createLabel(int textResId) {
        TextView textView = new TextView(this);
        textView.setText(textResId);
        textView.setTextColor(getColor(R.color.color_neutral));
        textView.setTextSize(14.0f);
        int padding = dp(14);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * The rows follow the state only when the first argument is true and a state exists; otherwise
     * the web rows are hidden and the auto switches are left as they were.
     */
    public final void updateToggleRows(boolean isInitializing, ActivationState activationState) {
        // Copy rows also need rtcAvailable in the state.
        boolean isWebServiceActive = isInitializing && activationState != null;
        boolean isTurnServerConnected = isWebServiceActive && activationState.rtcAvailable;
        // The account panel and relay switch depend only on whether WRITE_SECURE_SETTINGS is
        // granted to this app.
        boolean hasFilePermission =
                checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
        webOpenRow.setVisibility(isWebServiceActive ? View.VISIBLE : View.GONE);
        webCopyRow.setVisibility(isTurnServerConnected ? View.VISIBLE : View.GONE);
        webCopyHintRow.setVisibility(isTurnServerConnected ? View.VISIBLE : View.GONE);
        webAccessRow.setVisibility(isWebServiceActive ? View.VISIBLE : View.GONE);
        webSettingsRow.setVisibility(isWebServiceActive ? View.VISIBLE : View.GONE);
        accountPanel.setVisibility(hasFilePermission ? View.VISIBLE : View.GONE);
        DeviceSelection nextState = DeviceSelection.OFF;
        // Each auto switch is on for any mode other than OFF.
        if (isWebServiceActive) {
            webAutoSwitch.setChecked(activationState.lanMode != nextState);
            macAutoSwitch.setChecked(activationState.bleMode != nextState);
        }
        // The relay switch follows the stored discovery mode, and the relay label is refreshed
        // with it.
        if (hasFilePermission) {
            DeviceSelection discoveryMode = WebServiceHelper.getDiscoveryMode(this);
            relaySwitch.setChecked(discoveryMode != nextState);
            updateRelayLabel();
        }
    }

    /**
     * Fills the account panel from the Firebase user and the stored relay quota.
     */
    public final void bindAccountPanel(View panelView) {
        String[] tiers = RelayAccounts.RELAY_TIERS;
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        boolean isSignedIn = currentUser != null;
        // Signed-in users trigger a product query whose answer arrives later; the views below are
        // filled without waiting for it.
        if (isSignedIn) {
            queryRelayProducts(panelView, tiers);
        }
        // Local mode means no TURN URL is stored; it decides which relay buttons appear.
        boolean isLocalMode = WebServiceHelper.getTurnUrl(this).isEmpty();
        panelView.findViewById(R.id.row_account_summary).setClickable(!isSignedIn);
        panelView.findViewById(R.id.text_relay_avatar)
                .setVisibility(isSignedIn ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.button_signed_out_browse)
                .setVisibility(isSignedIn ? View.GONE : View.VISIBLE);
        panelView.findViewById(R.id.row_account_menu)
                .setVisibility(isSignedIn ? View.VISIBLE : View.GONE);
        TextView displayNameText = (TextView) panelView.findViewById(R.id.text_relay_display_name);
        TextView emailText = (TextView) panelView.findViewById(R.id.text_relay_email);
        TextView statusText = (TextView) panelView.findViewById(R.id.text_relay_status);
        TextView quotaText = (TextView) panelView.findViewById(R.id.text_relay_quota);
        if (isSignedIn) {
            String displayName = currentUser.getDisplayName();
            if (displayName == null) {
                displayName = "";
            }
            TextView avatarInitial = (TextView) panelView.findViewById(R.id.text_relay_avatar);
            String avatarText = "";
            // The avatar takes the first code point, not the first char, so a letter made of a
            // surrogate pair stays whole; for example, "ada" gives "A".
            if (!displayName.isEmpty()) {
                avatarText = displayName.substring(0,
                        displayName.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            }
            avatarInitial.setText(avatarText);
            displayNameText.setText(displayName);
            emailText.setText(currentUser.getEmail());
            emailText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.relay_status_turn_linked);
        } else {
            displayNameText.setText(R.string.relay_signed_out_name);
            emailText.setVisibility(View.GONE);
            statusText.setText(R.string.relay_status_browse);
        }
        // Signed in, the stored relay_quota_bytes is used (0 if absent); signed out shows a fixed
        // 100000000 bytes.
        long quotaBytes = isSignedIn
                ? getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE)
                .getLong("relay_quota_bytes", 0L) : 100000000L;
        // 1e9 bytes or more shows GB with two decimals; for example, 2500000000 gives "2.50 GB"
        // and 100000000 gives "100 MB".
        String quotaTextValue = quotaBytes >= 1000000000L
                ? String.format(Locale.getDefault(), "%.2f GB", quotaBytes / 1E9)
                : String.format(Locale.getDefault(), "%d MB", Math.round(quotaBytes / 1E6));
        quotaText.setText(quotaTextValue);
        TextView estimatedMinutesText = (TextView) panelView.findViewById(R.id.text_relay_minutes);
        estimatedMinutesText.setVisibility(isSignedIn ? View.VISIBLE : View.GONE);
        // For example, 100000000 bytes divided by 8333333.33 gives 12 minutes, and 2500000000
        // bytes gives 300.
        double minutes = quotaBytes / 8333333.333333333;
        String estimatedMinutesValue;
        // Under an hour, the count is rounded with a floor of 1, so a zero quota still shows 1
        // minute.
        if (minutes < 60.0) {
            estimatedMinutesValue = getString(R.string.relay_minutes_unit,
                    String.valueOf(Math.max(1L, Math.round(minutes))));
        } else {
            // 300 minutes give 5.0 hours with one decimal; 1200 minutes give 20 hours, whole below
            // 10 no longer applying.
            double hours = minutes / 60.0;
            estimatedMinutesValue = getString(R.string.relay_hours_unit,
                    hours < 10.0
                            ? String.format(Locale.getDefault(), "%.1f", hours)
                            : String.valueOf(Math.round(hours)));
        }
        estimatedMinutesText.setText(getString(R.string.relay_estimated_minutes, estimatedMinutesValue));
        // Relay settings show outside local mode, the file-manager button only in local mode.
        panelView.findViewById(R.id.button_signed_out_relay_settings)
                .setVisibility(isLocalMode ? View.GONE : View.VISIBLE);
        panelView.findViewById(R.id.button_browse_file_manager)
                .setVisibility(isLocalMode ? View.VISIBLE : View.GONE);
        // The copy-URL and portal buttons need both a signed-in user and local mode.
        panelView.findViewById(R.id.button_copy_relay_url)
                .setVisibility(isSignedIn && isLocalMode ? View.VISIBLE : View.GONE);
        panelView.findViewById(R.id.button_local_open_relay_portal)
                .setVisibility(isSignedIn && isLocalMode ? View.VISIBLE : View.GONE);
        updateRelayLabel();
    }

    /**
     * Play Billing for relay quota (purchase holder: this screen, the account holder, the
     * BillingClient): once connected, the relay products are asked for and shown by TaskRunnable
     * 2. With no store the connection fails and nothing is offered.
     */
    public final void queryRelayProducts(View panelView, String[] tiers) {
        // Built only on the first call and reused; only that first call's panelView is kept in the
        // nested holder.
        if (relayBilling == null) {
            relayBilling = new DeviceIdentity(this, new DeviceIdentity(panelView, null, this),
                    BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated)
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts().build()).build());
        }
        // The holder's third slot carries the BillingClient that was built above.
        DeviceIdentity holder = relayBilling;
        BillingClient client = (BillingClient) holder.third;
        // One in-app product per tier id, all asked for in one query.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String tier : tiers) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(tier)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        // Starts a new connection on each call; the query only runs if setup reports OK.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any setup code other than OK is logged and nothing is shown.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i("DraveTixRelayBilling", "billing unavailable: " + result.getResponseCode());
                    return;
                }
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(products).build(), (queryResult, details) -> {
                    Log.i("DraveTixRelayBilling", "products " + queryResult.getResponseCode()
                            + " found=" + details.getProductDetailsList().size()
                            + " unfetched=" + details.getUnfetchedProductList().size());
                    // The details go to the UI thread in TaskRunnable 2, together with the holder.
                    runOnUiThread(new TaskRunnable(2, holder, details));
                });
            }

            // A lost connection is not retried here; the next call to bindAccountPanel starts a
            // new one.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Play Billing's answer to a purchase: each purchased relay product goes to the relay account
     * server with the signed-in account (PurchaseSubmitTask); any other answer leaves it unpaid.
     */
    public final void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Needs a signed-in user, because each purchase is submitted under that account.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A failed or cancelled result, a null list or no user ends here, with only a log line.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || user == null) {
            Log.i("DraveTixRelayBilling", "purchase not completed: " + result.getResponseCode());
            return;
        }
        // Only PURCHASED items are submitted; pending ones are skipped in this pass.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Only the first product id of each purchase is sent; submission runs on
                // RelayAccounts.EXECUTOR, not on this activity's executor.
                RelayAccounts.EXECUTOR.execute(new PurchaseSubmitTask(user, purchase.getProducts().get(0),
                        purchase.getPurchaseToken(), new PurchaseCompleteListener(relayBilling, purchase), this));
            }
        }
    }

    /**
     * The relay text and edit button only show when discovery isn't OFF.
     */
    public final void updateRelayLabel() {
        boolean isDiscoveryModeOff =
                WebServiceHelper.getDiscoveryMode(this) == DeviceSelection.OFF;
        int visibility = isDiscoveryModeOff ? View.GONE : View.VISIBLE;
        relayAccountText.setVisibility(visibility);
        findViewById(R.id.button_relay_edit).setVisibility(visibility);
        boolean isTurnUrlSet = !WebServiceHelper.getTurnUrl(this).isEmpty();
        SharedPreferences webServicePrefs = WebServiceHelper.getWebServicePrefs(this);
        boolean hasRelayAccountUrl = !webServicePrefs.getString("relay_account_url", "").isEmpty();
        // First match wins: a stored TURN URL gives the edit text, else a stored relay_account_url
        // gives clear-link, else add-relay.
        int relayTextResId = R.string.relay_button_add_relay;
        if (isTurnUrlSet) {
            relayTextResId = R.string.relay_button_edit_account;
        } else if (hasRelayAccountUrl) {
            relayTextResId = R.string.relay_button_clear_account_link;
        }
        relayAccountText.setText(relayTextResId);
    }

    /**
     * Index 0 selects the web tab; any other index selects the mac tab.
     */
    public final void selectTab(int index) {
        boolean isWebTab = index == 0;
        tabWeb.setSelected(isWebTab);
        tabMac.setSelected(!isWebTab);
        View web = tabWeb;
        ViewGroup.LayoutParams webLayoutParams = web.getLayoutParams();
        // The selected indicator is 20dp wide and the other 6dp, and layout params are only
        // replaced when the width really changes.
        int webWidth = dp(isWebTab ? 20 : 6);
        if (webLayoutParams.width != webWidth) {
            webLayoutParams.width = webWidth;
            web.setLayoutParams(webLayoutParams);
        }
        View mac = tabMac;
        ViewGroup.LayoutParams macLayoutParams = mac.getLayoutParams();
        int macWidth = dp(!isWebTab ? 20 : 6);
        if (macLayoutParams.width != macWidth) {
            macLayoutParams.width = macWidth;
            mac.setLayoutParams(macLayoutParams);
        }
        int targetTitleRes = isWebTab ? R.string.section_web : R.string.section_mac;
        // An empty title, as on the first call from initLayout, is set directly with no fade.
        int currentLen = tabTitle.getText().length();
        if (currentLen == 0) {
            tabTitle.setText(targetTitleRes);
        } else {
            // Any running fade is cancelled first, so fast switching ends on the last tab; the 120
            // ms fade-out ends in DispatchRunnable with the target title.
            tabTitle.animate().cancel();
            tabTitle.animate().alpha(0.0f).setDuration(120L).withEndAction(
                    new DispatchRunnable(this, targetTitleRes, 2)).start();
        }
    }

    /**
     * Ends one activation attempt. The agent's answer, the timeout and a failure can all call it,
     * and only the first call with the marker set acts.
     */
    public final void onActivationFinished(boolean success) {
        SharedPreferences webServicePrefs = WebServiceHelper.getWebServicePrefs(this);
        long activationPendingSince = webServicePrefs.getLong("activation_pending_since", 0L);
        // No pending marker means the attempt was already ended or never started, so no second
        // toast or error appears.
        if (activationPendingSince <= 0L) {
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("ondevice_web_service", Context.MODE_PRIVATE).edit();
        // commit writes the removal synchronously, before updateActivationDialog reads the marker.
        editor.remove("activation_pending_since").commit();

        // The timeout is cancelled so it can't fire after this result.
        mainHandler.removeCallbacks(activationTimeoutRunnable);
        updateActivationDialog();

        // A toast or dialog is only shown on a live activity.
        if (!isFinishing() && !isDestroyed()) {
            if (success) {
                Toast.makeText(this, R.string.activation_success, Toast.LENGTH_LONG).show();
            } else {
                showErrorDialog();
            }
        }
    }

    /**
     * Shows the agent's state: with the agent up, the web address and switch; without it, the
     * toggles are hidden and the status row says how to start it (through Shizuku when that app
     * is installed: a tap starts the activation).
     */
    public final void updateStatusViews() {
        // The agent counts as up only when the network is ready and a status has arrived.
        ActivationState status = serviceStatus;
        boolean agentUp = networkReady && status != null;
        contentContainer.setVisibility(agentUp ? View.VISIBLE : View.GONE);
        boolean shizuku;
        // Shizuku counts as installed if its package can be looked up.
        try {
            getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0);
            shizuku = true;
        } catch (PackageManager.NameNotFoundException absent) {
            shizuku = false;
        }
        // Title and hint change with the agent state; with the agent down, the hint names Shizuku
        // or ADB.
        titleText.setText(agentUp ? R.string.label_web_title : R.string.agent_not_running);
        TextView hintText = (TextView) findViewById(R.id.text_main_hint);
        hintText.setText(agentUp ? R.string.label_web_hint
                : shizuku ? R.string.agent_start_shizuku : R.string.agent_start_adb);
        // Without Shizuku a tap opens the wireless-debugging setup.
        statusRow.setOnClickListener(agentUp ? null : shizuku ? new MainClickListener(this, 20)
                : v -> startActivity(new Intent(this, AdbParingSetupActivity.class)));
        // The row is only tappable while the agent is down; with it up, the listener is also
        // cleared.
        statusRow.setClickable(!agentUp);
        lastUrl = agentUp && status.enabled && status.port > 0
                ? "http://" + lanAddress() + ":" + status.port : null;
        webAddressText.setText(lastUrl != null ? lastUrl : getString(R.string.toggle_status_inactive));
        // setChecked also reaches the switch's checked-change listener when the state flips.
        webSwitch.setChecked(agentUp && status.enabled);
    }

    /** The first site-local IPv4 address of an interface that is up, or 127.0.0.1. */
    public static String lanAddress() {
        // A null interface list makes Collections.list throw, which the catch below turns into the
        // fallback.
        try {
            for (java.net.NetworkInterface network
                    : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped.
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                // Only IPv4 private-range addresses count (10/8, 172.16/12, 192.168/16); IPv6
                // addresses are never picked.
                for (java.net.InetAddress address : java.util.Collections.list(network.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // No interface list: the loopback address stands in.
        }
        // Also returned when no interface has a matching address.
        return "127.0.0.1";
    }

    /**
     * Shizuku can't be reached; a long toast says so and nothing else changes.
     */
    @Override public final void onUnavailable() {
        Toast.makeText(this, R.string.shizuku_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * No UI is needed while the permission prompt is open.
     */
    @Override public final void onPermissionRequested() {
        // The activation goes on once Shizuku's permission is granted.
    }

    /** The pending marker shows the progress dialog until the agent answers or 30 s pass. */
    @Override public final void onActivationStarted() {
        // commit writes the marker synchronously, so updateActivationDialog finds it once the post
        // below runs.
        WebServiceHelper.getWebServicePrefs(this).edit()
                .putLong("activation_pending_since", System.currentTimeMillis()).commit();
        // Posted to the main handler, so the dialog and timer run on the UI thread whatever thread
        // calls this; the timeout is removed before posting, so only one is pending.
        mainHandler.post(() -> {
            updateActivationDialog();
            mainHandler.removeCallbacks(activationTimeoutRunnable);
            mainHandler.postDelayed(activationTimeoutRunnable, 30500L);
        });
    }

    /** A script that ran waits for the agent to answer a refresh; one that failed ends it. */
    @Override public final void onActivated(boolean success, String output) {
        // On success, the result is waited for through a status refresh, and the progress dialog
        // stays up until then or the timeout.
        if (success) {
            requestStatusRefresh();
        } else {
            onActivationFinished(false);
        }
    }

    /**
     * Logs the error with its stack trace and ends the attempt as failed, which shows the error
     * dialog if the marker was still set.
     */
    @Override public final void onError(Throwable error) {
        Log.w("DraveTixOnDevice", "activation failed", error);
        onActivationFinished(false);
    }
}
