/*
 * Runs one pairing attempt at a time for a client. An already authorized client is approved
 * immediately. Any other client gets a six-digit code broadcast to the helper together with a
 * callback binder, and the calling thread blocks on two latches. It waits first for the helper to
 * report that the prompt was shown or that notifications are not permitted, and then for the
 * user's allow or deny. Callers receive the code through a CodeSink only after the prompt is
 * confirmed. Approval yields a random token, and non-web clients also get a BLE secret and
 * transaction id recorded in ClientStore.
 */
package com.mirotra.andfiles.helper.agent.pairing;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.mirotra.andfiles.activitymanager.SystemActivityManagerCompat;

import agent.admin.ClientStore;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the helper-side pairing state machine.
 */
public final class PairingCoordinator {
    /**
     * Two minutes, which is 120000 ms. Each of the two waits in pair gets its own full window.
     */
    public static final long DECISION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);
    private static final int TOKEN_BYTES = 32;
    private static final int BLE_SECRET_BYTES = 32;
    /** UserHandle.USER_CURRENT: the user in the foreground, who sees the notification. */
    private static final int USER_CURRENT = -2;

    public interface CodeSink {
        void onCodeIssued(String requestId, String code) throws Exception;
    }

    public interface BroadcastSender {
        void send(Intent intent) throws Exception;
    }

    /**
     * BUSY carries no fields. TIMEOUT, DENIED and NO_NOTIFICATION_PERMISSION carry only requestId
     * and code. APPROVED for a web client carries only requestId, code and token. APPROVED for any
     * other client also carries bleSecret and transactionId.
     */
    public static final class PairResult {
        public enum Status {
            APPROVED,
            DENIED,
            TIMEOUT,
            BUSY,
            NO_NOTIFICATION_PERMISSION
        }

        public final Status status;
        public final String requestId;
        public final String code;
        public final String token;
        public final String bleSecret;
        public final String transactionId;

        private PairResult(Status status, String requestId, String code, String token,
                           String bleSecret, String transactionId) {
            this.status = status;
            this.requestId = requestId;
            this.code = code;
            this.token = token;
            this.bleSecret = bleSecret;
            this.transactionId = transactionId;
        }

        static PairResult busy() {
            return new PairResult(Status.BUSY, null, null, null, null, null);
        }
    }

    private final ClientStore clientStore;
    private final BroadcastSender broadcastSender;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Guards pair so that a second caller gets BUSY immediately instead of queuing behind a
     * pending prompt.
     */
    private final AtomicBoolean pairingInFlight = new AtomicBoolean(false);

    public PairingCoordinator(ClientStore clientStore, BroadcastSender broadcastSender) {
        this.clientStore = clientStore;
        this.broadcastSender = broadcastSender;
    }

    /**
     * Sends from the agent's shell process through the activity manager to the current user; the
     * shell holds DUMP, which the helper's pairing receiver requires of its sender.
     */
    public static BroadcastSender shellBroadcastSender() {
        return intent -> SystemActivityManagerCompat.create()
                .broadcastIntentToUser(intent, null, false, false, USER_CURRENT);
    }

    /**
     * Passes a null platform, which the broadcast sends as an empty string.
     */
    public PairResult pair(String clientId, String clientName, CodeSink codeSink) throws Exception {
        return pair(clientId, clientName, null, codeSink);
    }

    public PairResult pair(String clientId,
                           String clientName,
                           String platform,
                           CodeSink codeSink) throws Exception {
        return pair(clientId, clientName, platform, false, codeSink);
    }

    /**
     * Checks for an active web bootstrap instead of an authorized client. On approval it returns a
     * token but writes nothing to ClientStore.
     */
    public PairResult pairWeb(String clientId,
                              String clientName,
                              String platform,
                              CodeSink codeSink) throws Exception {
        return pair(clientId, clientName, platform, true, codeSink);
    }

    private PairResult pair(String clientId,
                            String clientName,
                            String platform,
                            boolean localWebClient,
                            CodeSink codeSink) throws Exception {
        // Returns BUSY before the in-flight flag is touched, so this path never needs the finally
        // block.
        if (clientId == null || clientId.isEmpty()) return PairResult.busy();
        if (!pairingInFlight.compareAndSet(false, true)) return PairResult.busy();
        try {
            // A client that already qualifies skips the prompt entirely. Its sink is told the
            // request id with an empty code, and a fresh token is issued.
            if (localWebClient
                    ? clientStore.isWebBootstrapActive(clientId)
                    : clientStore.isAuthorizedClient(clientId)) {
                String requestId = UUID.randomUUID().toString();
                if (codeSink != null) codeSink.onCodeIssued(requestId, "");
                String token = generateToken();
                if (localWebClient) {
                    return new PairResult(PairResult.Status.APPROVED, requestId, "", token, null, null);
                }
                return createPendingPairingCredential(
                        clientId,
                        clientName,
                        requestId,
                        "",
                        token,
                        System.currentTimeMillis()
                );
            }
            String requestId = UUID.randomUUID().toString();
            // Produces a code such as "004213", the same kind of value the user sees in the
            // helper's notification.
            String code = generateCode();
            Decision decision = new Decision();
            // The helper's receiver reports back by calling transactions on this binder, which may
            // run on a binder thread while this thread waits.
            IBinder callbackBinder = new PairingCallbackBinder(decision);
            broadcastPairRequest(clientName, platform, code, requestId, callbackBinder);

            // Timeout here means the helper never answered within two minutes with shown, no
            // permission, allow or deny. The code is never handed to the sink in that case.
            if (!decision.postedLatch.await(DECISION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return new PairResult(PairResult.Status.TIMEOUT, requestId, code, null, null, null);
            }
            // Reading the flag is ordered after the write because the binder sets noPermission
            // before counting the latch down.
            if (decision.noPermission) {
                return new PairResult(PairResult.Status.NO_NOTIFICATION_PERMISSION,
                        requestId, code, null, null, null);
            }

            // Publish the code only after the notification is confirmed posted and the wait window starts.
            if (codeSink != null) codeSink.onCodeIssued(requestId, code);

            // This second window starts only after the first one ends, so a request can block for
            // about four minutes in total. If allow or deny already arrived before this point, the
            // latch is already open and the wait returns immediately.
            if (!decision.decisionLatch.await(DECISION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return new PairResult(PairResult.Status.TIMEOUT, requestId, code, null, null, null);
            }
            if (!decision.allow) {
                return new PairResult(PairResult.Status.DENIED, requestId, code, null, null, null);
            }
            // The token is generated only after allow, so denied and timed-out attempts never
            // produce a credential.
            String token = generateToken();
            if (localWebClient) {
                return new PairResult(PairResult.Status.APPROVED, requestId, code, token, null, null);
            }
            return createPendingPairingCredential(
                    clientId,
                    clientName,
                    requestId,
                    code,
                    token,
                    System.currentTimeMillis()
            );
        } finally {
            // Clears the flag on every exit, including timeouts and exceptions from the sink, the
            // broadcast or the store, so a failed attempt does not leave later callers stuck with
            // BUSY.
            pairingInFlight.set(false);
        }
    }

    private void broadcastPairRequest(String clientName,
                                      String platform,
                                      String code,
                                      String requestId,
                                      IBinder callbackBinder) throws Exception {
        // setPackage limits delivery to the helper package. Null name and platform become empty
        // strings, so the receiver always finds both extras.
        Intent intent = new Intent(DeviceAgentPairingProtocol.ACTION_PAIR_REQUEST)
                .setPackage(DeviceAgentPairingProtocol.HELPER_PACKAGE)
                .putExtra(DeviceAgentPairingProtocol.EXTRA_CLIENT_NAME,
                        clientName == null ? "" : clientName)
                .putExtra(DeviceAgentPairingProtocol.EXTRA_PLATFORM,
                        platform == null ? "" : platform)
                .putExtra(DeviceAgentPairingProtocol.EXTRA_CODE, code)
                .putExtra(DeviceAgentPairingProtocol.EXTRA_REQUEST_ID, requestId)
                .putExtra(DeviceAgentPairingProtocol.EXTRA_CALLBACK,
                        DeviceAgentBinderParcel.forSending(callbackBinder));
        broadcastSender.send(intent);
    }

    private String generateCode() {
        // nextInt gives a value from 0 to 999999, and %06d pads it to six digits, so 42 becomes
        // "000042". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%06d", secureRandom.nextInt(1_000_000));
    }

    private String generateToken() {
        byte[] tokenBytes = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(tokenBytes);
        // 32 bytes are 256 bits, which URL-safe Base64 without padding encodes as 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
    }

    private String generateBleSecret() {
        byte[] secretBytes = new byte[BLE_SECRET_BYTES];
        secureRandom.nextBytes(secretBytes);
        // Standard Base64 keeps padding, so the 32 bytes become 44 characters ending in "=". This
        // differs from the token's format.
        return Base64.getEncoder().encodeToString(secretBytes);
    }

    private PairResult createPendingPairingCredential(String clientId,
                                                      String clientName,
                                                      String requestId,
                                                      String code,
                                                      String token,
                                                      long tokenIssuedAtMillis) throws Exception {
        // Each approval gets a fresh transaction id and BLE secret, stored along with the token
        // and its issue time. If addPairedClient throws, the exception propagates and no result is
        // returned.
        String transactionId = UUID.randomUUID().toString();
        String bleSecret = generateBleSecret();
        clientStore.addPairedClient(clientId, clientName, token, bleSecret, transactionId,
                tokenIssuedAtMillis);
        return new PairResult(PairResult.Status.APPROVED, requestId, code, token, bleSecret,
                transactionId);
    }

    /**
     * Per-request state shared between the thread waiting in pair and the binder thread. The two
     * AtomicBooleans make sure each latch is released only once and that the first report wins.
     */
    private static final class Decision {
        volatile boolean allow;
        volatile boolean noPermission;
        final CountDownLatch postedLatch = new CountDownLatch(1);
        final CountDownLatch decisionLatch = new CountDownLatch(1);
        final AtomicBoolean posted = new AtomicBoolean(false);
        final AtomicBoolean decided = new AtomicBoolean(false);
    }

    private static final class PairingCallbackBinder extends Binder {
        private final Decision decision;

        PairingCallbackBinder(Decision decision) {
            this.decision = decision;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            switch (code) {
                case DeviceAgentPairingProtocol.TRANSACTION_ALLOW:
                    // The first of allow or deny wins, so a later deny cannot reverse an allow.
                    // allow is written before the latch opens, so the waiting thread sees it.
                    if (decision.decided.compareAndSet(false, true)) {
                        decision.allow = true;
                        decision.decisionLatch.countDown();
                        releasePostedImplicitly();
                    }
                    return true;
                case DeviceAgentPairingProtocol.TRANSACTION_DENY:
                    if (decision.decided.compareAndSet(false, true)) {
                        decision.decisionLatch.countDown();
                        releasePostedImplicitly();
                    }
                    return true;
                case DeviceAgentPairingProtocol.TRANSACTION_NO_PERMISSION:
                    // Only the first of no permission and shown counts, so a no-permission report
                    // that follows shown is ignored.
                    if (decision.posted.compareAndSet(false, true)) {
                        decision.noPermission = true;
                        decision.postedLatch.countDown();
                    }
                    return true;
                case DeviceAgentPairingProtocol.TRANSACTION_SHOWN:
                    if (decision.posted.compareAndSet(false, true)) {
                        decision.postedLatch.countDown();
                    }
                    return true;
                default:
                    // Returning false for unknown codes tells Binder that the transaction was not
                    // handled.
                    return false;
            }
        }

        /**
         * A decision implies that the prompt reached the user. This releases the first wait in
         * case shown was never received, which would otherwise make pair time out even though the
         * user had already answered.
         */
        private void releasePostedImplicitly() {
            if (decision.posted.compareAndSet(false, true)) {
                decision.postedLatch.countDown();
            }
        }
    }
}
