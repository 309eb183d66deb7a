package app.task;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.mirotra.andfiles.helper.MirrorInputMethodService;
import com.mirotra.andfiles.helper.MirrorServerMain;
import com.mirotra.andfiles.helper.NotificationPendingIntentActivity;
import com.google.android.gms.internal.firebase_auth_api.D_2;
import com.google.android.gms.internal.firebase_auth_api.x_2;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.internal.zzad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Supplier;

import app.camera.CameraSession;
import app.camera.CaptureSession;
import app.mirror.AcceptLoop;
import app.mirror.AudioCaptureTask;
import app.mirror.CallAudioBridge;
import app.mirror.CallerInfo;
import app.mirror.ControlChannel;
import app.mirror.DragOutStream;
import app.mirror.DragRecord;
import app.mirror.MirrorUtils;
import app.mirror.ParcelableMessage;
import app.mirror.SessionInfo;

import agent.admin.SyncProtocol;

public final class RelayTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public RelayTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FirebaseUser expected = (FirebaseUser) this.first;
                FirebaseUser current = FirebaseAuth.getInstance().a();
                if (current != null && ((zzad) current).b.a.equals(((zzad) expected).b.a)) {
                    Map<String, Object> info = (Map<String, Object>) this.third;
                    String url = SyncProtocol.getStringOr(info, "relayUrl", "");
                    long quota = SyncProtocol.getLongOr(info, "quotaBytes", 0L);
                    Context wanted = (Context) this.second;
                    WebServiceHelper.getWebServicePrefs(wanted).edit().putString("relay_account_url", url).putLong("relay_quota_bytes", quota).apply();
                    RelayAccountState.onAccountChanged(wanted);
                }
                ((Runnable) this.fourth).run();
                return;
            }
            case 4: {
                ime.ConnectionListener listener = (ime.ConnectionListener) this.first;
                MirrorInputMethodService ctx = (MirrorInputMethodService) listener.service;
                ClipData data = (ClipData) this.second;
                ClipDescription desc = (ClipDescription) this.third;
                drag.DragResult result;
                if (data != null && desc != null && data.getItemCount() > 0 && data.getItemCount() <= 256) {
                    long startTime = SystemClock.uptimeMillis();
                    ArrayList<Uri> uris = new ArrayList<>(data.getItemCount());
                    ArrayList<SessionInfo> sessionInfos = new ArrayList<>(data.getItemCount());
                    parse:
                    {
                        for (int i = 0; i < data.getItemCount(); i++) {
                            Uri uri = data.getItemAt(i).getUri();
                            if (uri == null) {
                                result = drag.DragResult.failure(8);
                                break parse;
                            }
                            String name;
                            long size;
                            try (Cursor cursor = ctx.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
                                if (cursor == null || !cursor.moveToFirst()) {
                                    result = drag.DragResult.failure(10);
                                    break parse;
                                }
                                int ni = cursor.getColumnIndex("_display_name");
                                int si = cursor.getColumnIndex("_size");
                                if (ni < 0 || cursor.isNull(ni)) {
                                    result = drag.DragResult.failure(10);
                                    break parse;
                                }
                                name = cursor.getString(ni);
                                name = name != null ? name.replace('/', '_').replace('\\', '_').replace('\u0000', '_').trim() : "";
                                int length;
                                if (name == null) {
                                    length = 0;
                                } else {
                                    length = name.getBytes(StandardCharsets.UTF_8).length;
                                }
                                if (length > 4096) {
                                    name = "";
                                }
                                if (si >= 0 && !cursor.isNull(si)) {
                                    size = cursor.getLong(si);
                                    if (size < 0 || size > 1024L * 1024 * 1024 * 1024) {
                                        size = -1L;
                                    }
                                } else {
                                    size = -1L;
                                }
                            } catch (Throwable t) {
                                result = drag.DragResult.failure(13);
                                break parse;
                            }
                            if (TextUtils.isEmpty(name)) {
                                result = drag.DragResult.failure(10);
                                break parse;
                            }
                            String mime;
                            try {
                                mime = ime.ConnectionListener.normalizeMime(ctx.getContentResolver().getType(uri));
                            } catch (Throwable t) {
                                result = drag.DragResult.failure(13);
                                break parse;
                            }
                            if (mime.isEmpty() && desc.getMimeTypeCount() > 0) {
                                mime = ime.ConnectionListener.normalizeMime(desc.getMimeType(0));
                            }
                            if (mime.isEmpty()) {
                                result = drag.DragResult.failure(10);
                                break parse;
                            }
                            uris.add(uri);
                            sessionInfos.add(new SessionInfo(i, name, mime, size));
                        }
                        Log.i("AndDriveMirrorIme", "dragout metadata parsed items=" + sessionInfos.size() + " elapsedMs=" + (SystemClock.uptimeMillis() - startTime) + " budgetMs=" + CallerInfo.budgetMs(sessionInfos.size()));
                        result = new drag.DragResult(1, uris, sessionInfos);
                    }
                } else {
                    result = drag.DragResult.failure(8);
                }
                ((Handler) listener.handler).post(new ArgumentException(listener, (DragRecord) this.fourth, result, 14));
                return;
            }
            case 5: {
                ime.ConnectionListener listener = (ime.ConnectionListener) this.first;
                DragRecord record = (DragRecord) this.second;
                DragOutStream outStream = (DragOutStream) this.third;
                Supplier<ParcelableMessage> messageSupplier = (Supplier<ParcelableMessage>) this.fourth;
                ParcelableMessage message = messageSupplier.get();
                synchronized (listener.lock) {
                    if (((ArrayMap) listener.records).get(record.id) != record || record.streams.get(outStream.id) != outStream) {
                        outStream.close();
                        break;
                    }
                }
                if (message.kind == 3) {
                    listener.failDrag(record, message.errorCode);
                    break;
                }
                if (message.kind == 1) {
                    listener.scheduleTimeout(record, outStream, 5000L);
                }
                try {
                    Parcel sent = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        MirrorUtils.writeTokenRecord(sent, record.id);
                        sent.writeString(record.source);
                        sent.writeString(record.target);
                        sent.writeLong(outStream.id);
                        sent.writeInt(outStream.index);
                        message.writeToParcel(sent);
                        if (!record.token.transact(22, sent, reply, 0)) {
                            listener.failDrag(record, 16);
                        }
                        return;
                    } finally {
                        reply.recycle();
                        sent.recycle();
                    }
                } catch (Throwable failed) {
                    listener.failDrag(record, 20);
                    return;
                }
            }
            case 1: {
                FirebaseUser expected = (FirebaseUser) this.first;
                FirebaseUser current = FirebaseAuth.getInstance().a();
                boolean accepted = current != null && ((zzad) current).b.a.equals(((zzad) expected).b.a);
                if (accepted) {
                    Context wanted = (Context) this.second;
                    String url = WebServiceHelper.getWebServicePrefs(wanted).getString("relay_account_url", "");
                    long quota = SyncProtocol.getLongOr((Map<String, Object>) this.third, "quotaBytes", 0L);
                    WebServiceHelper.getWebServicePrefs(wanted).edit().putString("relay_account_url", url).putLong("relay_quota_bytes", quota).apply();
                }
                ((PurchaseCompleteListener) this.fourth).accept(accepted);
                return;
            }
            case 2: {
                ArrayBlockingQueue<byte[]> queue = (ArrayBlockingQueue<byte[]>) this.second;
                AudioTrack track = (AudioTrack) this.third;
                CallAudioBridge bridge = (CallAudioBridge) this.first;
                int minBacklog = Integer.MAX_VALUE;
                int writes = 0;
                try {
                    byte[] chunk;
                    do {
                        chunk = queue.take();
                        minBacklog = Math.min(minBacklog, queue.size());
                        // Every 100 buffers, drop the backlog that never drained, keeping two buffers.
                        if (++writes >= 100) {
                            for (int drop = minBacklog - 2; drop > 0; drop--) {
                                queue.poll();
                            }
                            minBacklog = Integer.MAX_VALUE;
                            writes = 0;
                        }
                    } while (track.write(chunk, 0, chunk.length, 0) >= 0);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable e) {
                    app.log.Log.warn("Call uplink stopped: ", e);
                }
                ((Handler) bridge.handler).post(new AudioCaptureTask(bridge, (AudioRecord) this.fourth, 1));
                return;
            }
            case 3: {
                x_2 packet;
                ControlChannel control = (ControlChannel) this.first;
                String watchdogTotal = (String) this.second;
                D_2 config = (D_2) this.third;
                CaptureSession session = (CaptureSession) this.fourth;
                try {
                    while ((packet = control.readControlMessage()) != null) {
                        if (packet.b == 0) {
                            MirrorServerMain.logInfo("Rejected control packet with superseded token (total " + control.deadline + ")");
                            continue;
                        }
                        int ctrlValue = protocol.ControlPacketType.ordinalOf(packet.b);
                        if (ctrlValue != 0) {
                            if (ctrlValue != 1) {
                                if (ctrlValue == 2) {
                                    MirrorServerMain.logInfo("Camera session stop requested by peer");
                                    session.stopRequested = true;
                                    CameraSession active = session.activeCamera;
                                    if (active != null) {
                                        active.finished.countDown();
                                    }
                                    return;
                                }
                                continue;
                            } else {
                                MirrorUtils.writeFileAtomically(watchdogTotal, MirrorUtils.buildWatchdogHeartbeat(SystemClock.uptimeMillis(), 90000L, android.os.Process.myPid(), config.a, 2, false, "", "", ""));
                                continue;
                            }
                        }
                        // Ask the running encoder for a sync frame.
                        CameraSession active = session.activeCamera;
                        if (active != null) {
                            app.camera.EncoderSession encoder = active.encoder;
                            if (encoder != null) {
                                MediaCodec codec = encoder.codec;
                                if (codec != null && !encoder.released.get()) {
                                    try {
                                        Bundle params = new Bundle();
                                        params.putInt("request-sync", 0);
                                        codec.setParameters(params);
                                    } catch (IllegalStateException ig) {
                                    }
                                }
                            }
                        }
                    }
                    MirrorServerMain.logInfo("Camera control stream closed; stopping session");
                } catch (Throwable e) {
                    app.log.Log.warn("Camera control stream failed: ", e);
                }
                session.stopRequested = true;
                CameraSession active = session.activeCamera;
                if (active != null) {
                    active.finished.countDown();
                }
                return;
            }
            case 6: {
                NotificationPendingIntentActivity activity = (NotificationPendingIntentActivity) this.first;
                PendingIntent pi = (PendingIntent) this.second;
                Intent bubbleIntent = (Intent) this.third;
                ResultReceiver resultReceiver = (ResultReceiver) this.fourth;
                Intent fillIn = null;
                try {
                    fillIn = bubbleIntent.getParcelableExtra("anddrive_notification_fill_in_intent");
                } catch (Throwable errored) {
                }
                int display = Math.max(0, bubbleIntent.getIntExtra("anddrive_notification_display_id", 0));
                AcceptLoop closeRunnable = activity.closeTask;
                Handler handler = activity.handler;
                try {
                    try {
                        ActivityOptions options = ActivityOptions.makeBasic();
                        options.setLaunchDisplayId(display);
                        options.setPendingIntentBackgroundActivityStartMode(1);
                        pi.send(activity, 0, fillIn, null, null, null, options.toBundle());
                        Log.i("AndDriveNotificationPI", "Sent notification PendingIntent display=" + display + " hasFillInIntent=" + (fillIn != null));
                    } catch (Throwable e2) {
                        Log.w("AndDriveNotificationPI", "Failed to send notification PendingIntent display=" + display + " hasFillInIntent=" + (fillIn != null) + " error=" + e2.getClass().getSimpleName());
                        if (resultReceiver != null) {
                            resultReceiver.send(1, null);
                        }
                    }
                } finally {
                    handler.postDelayed(closeRunnable, 1000L);
                }
                return;
            }
            default: {
                bluetooth.BluetoothController controller = (bluetooth.BluetoothController) this.first;
                controller.pendingRemovals.remove((String) this.second);
                if (!controller.stopped.get()) {
                    bluetooth.BluetoothServer finishedServer = (bluetooth.BluetoothServer) this.third;
                    if (finishedServer == controller.server && !finishedServer.closed && finishedServer.serverSocket != null) {
                        bluetooth.PeerConnection finished = (bluetooth.PeerConnection) finishedServer.peers.get(((BluetoothDevice) this.fourth).getAddress());
                        if (finished != null) {
                            bluetooth.PeerSocket socket = finished.socket;
                            if (socket.state != 4) {
                                socket.fail(9);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
