package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.dradenex.DeviceSelection;
import app.task.AgentAdminClient;
import dradenex.Dradenex;
import relay.RelayStandIn;

/**
 * The main screen, launched from its manifest, with the device agent started as
 * DeviceAgentMainTest starts it; the screen reaches the agent's admin server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DraveTixMainActivityTest {

    private DeviceAgentMain agent;
    private Thread tables;
    private ActivityController<DraveTixMainActivity> controller;

    @Before
    public void startAgent() throws Exception {
        agent = WebAccessTest.startAgentOnLoopback();
        // The admin server takes only the app's uid: this process shows as the app.
        tables = WebAccessTest.runAsApp(agent);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (agent != null) agent.stop();
        if (tables != null) tables.interrupt();
        Dradenex.procNet = "/proc/net";
        FirebaseAuth.getInstance().signOut();
    }

    private DraveTixMainActivity launch() {
        controller = Robolectric.buildActivity(DraveTixMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (the executor works on its own thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits for the screen to reach the agent. The faked socket table can miss the admin server's
     * uid lookup on a busy machine, so the refresh is asked again, as AGENT_READY would.
     */
    private static void awaitAgent(DraveTixMainActivity activity) throws InterruptedException {
        for (int i = 0; i < 15 && !activity.networkReady; i++) {
            if (i > 0) activity.requestStatusRefresh();
            for (int j = 0; j < 40 && !activity.networkReady; j++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            }
        }
        assertTrue("the screen never reached the agent", activity.networkReady);
    }

    private static String text(DraveTixMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen asks the agent for its status and shows it, with the version. */
    @Test
    public void statusFromTheAgentIsShown() throws Exception {
        DraveTixMainActivity activity = launch();
        awaitAgent(activity);
        assertEquals(View.VISIBLE, activity.contentContainer.getVisibility());
        assertEquals("Web access", text(activity, R.id.text_main_title));
        assertEquals(false, activity.webSwitch.isChecked());
        assertEquals("Off", activity.webToggleRow.getContentDescription());
        assertEquals("Not paired", activity.macToggleRow.getContentDescription());
        assertEquals("26091417", text(activity, R.id.text_version));
    }

    /**
     * With no agent, the screen says so and schedules the reconnect job; a tap opens the
     * wireless-debugging setup, or with Shizuku installed starts the activation.
     */
    @Test
    public void withoutAgentTheStatusRowStartsActivation() throws Exception {
        agent.stop();
        agent = null;
        DraveTixMainActivity activity = launch();
        await(() -> "The helper is not running".equals(text(activity, R.id.text_main_title)));
        // Without Shizuku a tap opens the wireless-debugging setup.
        activity.statusRow.performClick();
        assertEquals(moe.shizuku.manager.wireless_adb.component.AdbParingSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = "moe.shizuku.privileged.api";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(shizuku);
        activity.updateStatusViews();
        assertEquals(View.GONE, activity.contentContainer.getVisibility());
        assertEquals("Tap here to start it with Shizuku.", text(activity, R.id.text_main_hint));
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(4279554));
        activity.statusRow.performClick();
        await(() -> "Shizuku is not running.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The web switch turns web access on through the agent, the screen starts the web
     * service and shows the address, and a tap on the address copies it.
     */
    @Test
    public void webSwitchTurnsWebAccessOnAndTheAddressIsCopied() throws Exception {
        DraveTixMainActivity activity = launch();
        awaitAgent(activity);
        activity.webSwitch.performClick();
        await(() -> activity.webToggleRow.isSelected());
        assertTrue(new AgentAdminClient().getWebStatus().enabled);
        // The first status (web off) sent WEB_FGS_STOP; the toggle sends WEB_FGS_START.
        Intent started = null;
        for (Intent next; (next = shadowOf((Application) RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals("com.mirotra.andfiles.helper.action.WEB_FGS_START", started.getAction());
        activity.requestStatusRefresh();
        await(() -> activity.lastUrl != null);
        int port = new AgentAdminClient().getWebStatus().port;
        assertTrue(activity.lastUrl, activity.lastUrl.endsWith(":" + port));
        activity.webAddressText.performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(activity.lastUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The intro dialog's Mac row, with the Mac window closed, gets no link (not the web one).
        activity.findViewById(R.id.button_show_web_qr).performClick();
        await(() -> activity.webUrl != null);
        activity.macUrlRow.performClick();
        await(() -> !activity.pairingPending
                && "Link unavailable".equals(((TextView) activity.macUrlRow.findViewById(R.id.text_url)).getText().toString()));
        assertEquals(activity.lastUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The Mac pairing row opens the pairing dialog and opens the agent's pairing window;
     * the Mac auto-open switch sets the agent's discovery mode.
     */
    @Test
    public void macPairingAndDiscoveryChoiceReachTheAgent() throws Exception {
        DraveTixMainActivity activity = launch();
        awaitAgent(activity);
        activity.findViewById(R.id.row_mac_pairing).performClick();
        await(() -> activity.macToggleRow.isSelected());
        assertTrue(new AgentAdminClient().getWebStatus().macEnabled);
        assertNotNull(activity.currentDialog);
        activity.currentDialog.dismiss();
        activity.macAutoSwitch.performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.findViewById(R.id.radio_select_off).performClick();
        await(() -> !activity.macAutoSwitch.isChecked());
        assertEquals(DeviceSelection.OFF, new AgentAdminClient().getWebStatus().bleMode);
    }

    /** A signed-in (stand-in) account sees its name and stored relay quota in the panel. */
    @Test
    public void signedInAccountSeesItsRelayQuota() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        RuntimeEnvironment.getApplication().getSharedPreferences("ondevice_web_service", 0).edit()
                .putLong("relay_quota_bytes", 2500000000L).commit();
        FirebaseAuth.getInstance().currentUser = new FirebaseUser("u1", "ada", "ada@example.org");
        DraveTixMainActivity activity = launch();
        awaitAgent(activity);
        assertEquals(View.VISIBLE, activity.accountPanel.getVisibility());
        activity.relayAccountRow.performClick();
        assertEquals("A", text(activity, R.id.text_relay_avatar));
        assertEquals("2.50 GB", text(activity, R.id.text_relay_quota));
        assertEquals("About 5.0 h of transfer", text(activity, R.id.text_relay_minutes));
    }

    /**
     * The device's Credential Manager service with no account on it, which Robolectric lacks: it
     * answers every request with "no credential".
     */
    @Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
    public static class NoAccountCredentialManager {
        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "no account here")));
        }
    }

    /** The sign-in row asks Credential Manager; with no account here it fails cleanly. */
    @Test
    @Config(shadows = NoAccountCredentialManager.class)
    public void signInWithoutAccountFailsCleanly() throws Exception {
        DraveTixMainActivity activity = launch();
        activity.signInRow.performClick();
        await(() -> "Sign-in failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With no store here, a purchase attempt through Play Billing ends unpaid: the billing
     * connection fails, no relay product is offered, and the quota stays as it was.
     */
    @Test
    public void purchaseAttemptWithoutStoreEndsUnpaid() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        FirebaseAuth.getInstance().currentUser = new FirebaseUser("u2", "bo", "bo@example.org");
        DraveTixMainActivity activity = launch();
        awaitAgent(activity);
        activity.relayAccountRow.performClick();
        await(() -> ShadowLog.getLogsForTag("DraveTixRelayBilling").stream()
                .anyMatch(log -> log.msg.startsWith("billing unavailable")));
        assertEquals(0, ((ViewGroup) activity.accountRow).getChildCount());
        assertEquals("0 MB", text(activity, R.id.text_relay_quota));
    }

    /**
     * A purchase that the store reports paid (set by this test) goes to the relay account
     * stand-in, whose answered quota is stored and shown.
     */
    @Test
    public void paidPurchaseRefreshesTheQuotaThroughTheRelay() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        try (RelayStandIn relay = new RelayStandIn()) {
            System.setProperty("dravetix.relay.base", relay.baseUrl());
            relay.paidTokens.add("paid-token");
            FirebaseAuth.getInstance().currentUser = new FirebaseUser("u3", "cy", "cy@example.org");
            DraveTixMainActivity activity = launch();
            awaitAgent(activity);
            activity.relayAccountRow.performClick();
            Purchase paid = new Purchase("{\"productId\":\"relay_10g\",\"purchaseToken\":\"paid-token\","
                    + "\"purchaseState\":0}", "");
            activity.onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(paid));
            await(() -> text(activity, R.id.text_relay_quota).equals("10.00 GB"));
            assertEquals(Long.valueOf(10000000000L), relay.quotaBytes.get("u3"));
        } finally {
            System.clearProperty("dravetix.relay.base");
        }
    }

    /** The tabs move the intro pager, the list expands, and help opens the help site. */
    @Test
    public void tabsExpandAndHelp() throws Exception {
        DraveTixMainActivity activity = launch();
        assertEquals(2, activity.pager.getAdapter().getCount());
        activity.tabMac.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals("Mac", activity.tabTitle.getText().toString());
        assertEquals(View.GONE, activity.webHelpRow.getVisibility());
        activity.expandToggleRow.performClick();
        assertEquals("Show less", activity.expandLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.webHelpRow.getVisibility());
        activity.expandToggleRow.performClick();
        assertEquals(View.GONE, activity.macHelpRow.getVisibility());
        activity.helpLink.performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://filebridge.example?utm_source=android_helper&utm_medium=app&utm_content=model_help",
                help.getDataString());
    }
}
