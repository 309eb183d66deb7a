package com.mirotra.andfiles.helper.agent.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import agent.admin.ClientStore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pairing by user approval: the agent's PairingCoordinator broadcasts the request through
 * SystemActivityManagerCompat (the activity manager service hands the broadcast to the app here),
 * the app's DeviceAgentAuthReceiver posts the notification, and its Allow/Deny intents reach
 * DeviceAgentAuthDecisionReceiver, which answers on the request's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingApprovalTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ExecutorService agentThread = Executors.newSingleThreadExecutor();
    private final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void stopAgent() {
        agentThread.shutdownNow();
    }

    @Test
    public void userApprovesOrDeniesThroughTheNotification() throws Exception {
        ClientStore store = new ClientStore(tmp.newFolder());
        PairingCoordinator coordinator =
                new PairingCoordinator(store, PairingCoordinator.shellBroadcastSender());

        Future<PairingCoordinator.PairResult> allowed =
                agentThread.submit(() -> coordinator.pair("mac-1", "MacBook", (id, c) -> codes.add(c)));
        Notification prompt = awaitPrompt();
        assertEquals(DeviceAgentPairingProtocol.NOTIFICATION_CHANNEL_ID, prompt.getChannelId());
        // The code reaches the client only once the app reported the prompt shown (code 4).
        String code = codes.poll(5, TimeUnit.SECONDS);
        assertTrue(code, code.matches("\\d{6}"));
        assertTrue(String.valueOf(prompt.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(code));
        fire(prompt.actions[0]);
        PairingCoordinator.PairResult result = allowed.get(5, TimeUnit.SECONDS);
        assertEquals(PairingCoordinator.PairResult.Status.APPROVED, result.status);
        assertNotNull(result.bleSecret);
        assertEquals(1, store.snapshotClients().size());
        assertEquals(0, shadowOf(notifications).size());

        Future<PairingCoordinator.PairResult> denied =
                agentThread.submit(() -> coordinator.pairWeb("web-1", "Browser", "web", (id, c) -> codes.add(c)));
        fire(awaitPrompt().actions[1]);
        assertEquals(PairingCoordinator.PairResult.Status.DENIED, denied.get(5, TimeUnit.SECONDS).status);

        shadowOf(notifications).setNotificationsEnabled(false);
        Future<PairingCoordinator.PairResult> blocked =
                agentThread.submit(() -> coordinator.pairWeb("web-2", "Browser", "web", (id, c) -> codes.add(c)));
        assertEquals(PairingCoordinator.PairResult.Status.NO_NOTIFICATION_PERMISSION,
                awaitOnMainLooper(blocked).status);
    }

    private Notification awaitPrompt() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification[] active = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
            if (active.length > 0) return active[active.length - 1];
            Thread.sleep(10);
        }
        throw new AssertionError("no pairing notification");
    }

    private void fire(Notification.Action action) throws Exception {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T awaitOnMainLooper(Future<T> future) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }
}
