package app.mirror;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import agent.admin.Lifecycle;
import agent.admin.NetworkCallbackAdapter;
import agent.admin.SyncProtocol;
import agent.admin.Transport;
import app.callbacks.CallbackAdapter;
import com.mirotra.andfiles.R;
import com.mirotra.andfiles.helper.DeviceAgentMain;
import com.mirotra.andfiles.helper.MirrorInputMethodService;
import com.mirotra.andfiles.helper.ShareActivity;
import dradenex.Dradenex;
import app.dradenex.NotificationGateway;
import app.dradenex.Outcome;
import dradenex.OutputChannel;
import dradenex.ProcessWatcher;
import app.dradenex.TimedRequest;
import app.dradenex.WebAdminServer;
import helper.FontCallback;
import helper.HelperClient;
import mdns.MdnsReceiver;
import mdns.WifiWatcher;
import notification.ActionRunnable;
import app.ble.peer.BleRuntime;
import app.dradenex.ChannelState;
import app.ble.peer.HotspotController;
import app.ble.peer.PendingValue;
import app.ble.peer.ProbeWatcher;
import app.ble.peer.SoftApStartWatcher;
import app.ble.peer.TetheredInterfacesCallback;
import rtc.CloudRoom;
import rtc.CloudRooms;
import app.rtc.SignalSocket;
import app.rtc.SignalingClient;
import runtime.RuntimeUtils;
import app.ui.UiAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public final class RunnableTask implements java.lang.Runnable {
    public final int kind;
    public final java.lang.Object target;
    public final java.lang.Object argument;

    public RunnableTask(final int kind, final java.lang.Object target, final java.lang.Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // Forwards queued terminal resizes and input chunks to the process until the channel closes.
    private void drainOutput() {
        final ChannelState channelState = (ChannelState) this.target;
        final OutputChannel channel = (OutputChannel) this.argument;
        while (true) {
            int[] size;
            byte[] chunk;
            synchronized (channelState) {
                while (!channel.closed && !channelState.stopped && channel.queue.isEmpty() && channel.pendingSize == null) {
                    try {
                        channelState.wait();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (channel.closed || channelState.stopped) {
                    return;
                }
                size = channel.pendingSize;
                channel.pendingSize = null;
                chunk = (byte[]) channel.queue.poll();
                if (chunk != null) {
                    channel.queuedBytes -= (long) chunk.length;
                }
            }
            try {
                if (size != null) {
                    final ProcessWatcher process = channel.process;
                    final int columns = size[0];
                    final int rows = size[1];
                    ProcessWatcher.setWindowSize(process.terminal, columns, rows);
                }
                if (chunk != null) {
                    channel.process.writeInput(chunk.length, chunk);
                }
            } catch (final IOException e) {
                return;
            }
        }
    }

    private void closeRoomsAfterDeadline() {
        final CloudRooms cloudRooms = (CloudRooms) this.target;
        final java.lang.Object token = this.argument;
        final java.lang.Object lock = cloudRooms.lock;
        ArrayList rooms;
        synchronized (lock) {
            if (cloudRooms.pendingToken != token || cloudRooms.closed) {
                return;
            }
            rooms = cloudRooms.takeRooms();
        }
        CloudRooms.logMessage("no Mac showed up within the deadline, closing the cloud rooms");
        for (final CloudRoom room : (ArrayList<CloudRoom>) rooms) {
            room.close("deadline");
        }
        final ConnectionListener listener = cloudRooms.listener;
        listener.getClass();
        final File dataDir = DeviceAgentMain.DATA_DIR;
        listener.service.closeAll();
    }

    @java.lang.Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final java.lang.Runnable runnable = (java.lang.Runnable) this.argument;
                final MirrorInputMethodService mirrorInputMethodService = (MirrorInputMethodService) this.target;
                if (!mirrorInputMethodService.destroyed) {
                    runnable.run();
                }
                return;
            }

            case 1: {
                final ImeStatusTask imeStatusTask = (ImeStatusTask) this.argument;
                final MirrorInputMethodService mirrorInputMethodService2 = (MirrorInputMethodService) this.target;
                if (!mirrorInputMethodService2.destroyed) {
                    imeStatusTask.run();
                }
                return;
            }

            case 2: {
                final ImeCommandBinder imeCommandBinder = (ImeCommandBinder) this.target;
                imeCommandBinder.getClass();
                final int defaultMode = MirrorInputMethodService.DEFAULT_MODE;
                final MirrorInputMethodService mirrorInputMethodService3 = imeCommandBinder.service;
                final InputConnection inputConnection = mirrorInputMethodService3.getCurrentInputConnection();
                if (inputConnection == null) {
                    return;
                }
                final String text = (String) this.argument;
                if (text == null || text.isEmpty()) {
                    return;
                }
                inputConnection.commitText(text, 1);
                return;
            }

            case 3: {
                final ImeCommandBinder imeCommandBinder2 = (ImeCommandBinder) this.target;
                final int defaultMode2 = MirrorInputMethodService.DEFAULT_MODE;
                final MirrorInputMethodService mirrorInputMethodService4 = imeCommandBinder2.service;
                mirrorInputMethodService4.getClass();
                final ArrayList arrayList = new ArrayList();
                final List list = (ArrayList) this.argument;
                if (list != null) {
                    for (final String s : (List<String>) list) {
                        Uri uri;
                        if (s != null && !s.isEmpty()) {
                            try {
                                uri = MirrorUtils.getMirrorImageUri(MirrorUtils.toFile(s));
                            } catch (final IOException e) {
                                uri = null;
                            }
                        } else {
                            uri = null;
                        }
                        if (uri != null) {
                            arrayList.add(uri);
                        }
                    }
                }
                if (arrayList.isEmpty()) {
                    Toast.makeText(mirrorInputMethodService4, mirrorInputMethodService4.getString(R.string.share_failed), 0).show();
                    return;
                }
                if (arrayList.size() == 1 && mirrorInputMethodService4.commitImageContent((Uri) arrayList.get(0), mirrorInputMethodService4.getShareHint((Uri) arrayList.get(0)))) {
                    return;
                }
                boolean b = false;
                try {
                    if (!arrayList.isEmpty()) {
                        mirrorInputMethodService4.startActivity(ShareActivity.createIntent(mirrorInputMethodService4, arrayList));
                        b = true;
                    }
                }
                catch (final java.lang.Throwable t) {
                    b = false;
                }
                if (!b) {
                    Toast.makeText(mirrorInputMethodService4, mirrorInputMethodService4.getString(R.string.share_failed), 0).show();
                }
                return;
            }

            case 4: {
                final Context context = (Context) this.target;
                for (final File file : (ArrayList<File>) this.argument) {
                    if (file == null) {
                        continue;
                    }
                    try {
                        context.getContentResolver().call(MediaStoreScanner.CONTENT_MEDIA_URI, "scan_file", file.getPath(), null);
                    } catch (final java.lang.Throwable t2) {
                        Log.w("DraveTixMediaScan", "MediaStore scan failed: " + ErrorRedactor.describe(t2.getMessage(), file.getPath(), file.getName()));
                    }
                }
                return;
            }

            case 5: {
                final Handler handler = (Handler) this.target;
                final CallbackAdapter callbackAdapter = (CallbackAdapter) this.argument;
                try {
                    final PendingValue result = RuntimeUtils.execute();
                    final String output = (String) result.output;
                    final int exitCode = result.exitCode;
                    final boolean completed = result.completed;
                    boolean success = false;
                    if (completed && exitCode == 0 && output.contains("dravetix-activation success")) {
                        success = true;
                    }
                    if (!success) {
                        Log.w("DraveTixShizuku", "activation script failed: completed=" + completed + " exit=" + exitCode + "\n" + output);
                    }
                    handler.post(new ActionRunnable(4, callbackAdapter, result, success));
                    return;
                }
                catch (final java.lang.Throwable exception) {
                    Log.e("DraveTixShizuku", "activation script could not run", exception);
                    handler.post(new UiAction(callbackAdapter, exception, 3));
                    return;
                }
            }

            case 6: {
                ((FontCallback) this.target).deliverTypeface((Typeface) this.argument);
                return;
            }

            case 7: {
                final Transport transport = (Transport) this.target;
                final LinkedBlockingQueue linkedBlockingQueue = (LinkedBlockingQueue) this.argument;
                try {
                    final OutputStream stream = transport.outputStream();
                    while (true) {
                        final String message = (String) linkedBlockingQueue.take();
                        if ("\u0000stop".equals(message)) {
                            return;
                        }
                        if ("\u0000close".equals(message)) {
                            break;
                        }
                        SyncProtocol.writeHexString(stream, message);
                        stream.flush();
                    }
                }
                catch (final InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                catch (final IOException ex2) {
                    return;
                }
                transport.close();
                return;
            }

            case 8: {
                if (!((BleRuntime) this.target).stopped.get()) {
                    ((DeferredTask) this.argument).run();
                }
                return;
            }

            case 9: {
                if (!((BleRuntime) this.target).stopped.get()) {
                    ((java.lang.Runnable) this.argument).run();
                }
                return;
            }

            case 10: {
                final CountDownLatch countDownLatch = (CountDownLatch) this.argument;
                final BleRuntime bleRuntime = (BleRuntime) this.target;
                bleRuntime.getClass();
                try {
                    bleRuntime.stopInternal();
                    return;
                }
                finally {
                    countDownLatch.countDown();
                }
            }

            case 11: {
                final ProbeWatcher probeWatcher = (ProbeWatcher) this.target;
                if (probeWatcher.isStillPending()) {
                    if (probeWatcher.isStillPending()) {
                        probeWatcher.lastState = (String) this.argument;
                        probeWatcher.check();
                    }
                }
                return;
            }

            case 12: {
                final SoftApStartWatcher watcher = (SoftApStartWatcher) this.target;
                if (watcher.isStillPending()) {
                    if (watcher.isStillPending()) {
                        final String result = (String) this.argument;
                        HotspotController.logMessage("system start callback: " + result);
                        if ("started".equals(result)) {
                            watcher.systemStarted = true;
                            watcher.checkReadiness();
                        } else {
                            watcher.finish(watcher.buildFailure("start-callback:" + result));
                        }
                    }
                }
                return;
            }

            case 13: {
                final TetheredInterfacesCallback callback = (TetheredInterfacesCallback) this.target;
                final Set set = (Set) this.argument;
                if (callback.token == callback.framework.state && callback.framework.pendingStart == callback) {
                    callback.framework.tetheringAvailable = set;
                    callback.listener.run();
                }
                return;
            }

            case 14: {
                final WifiWatcher watcher = (WifiWatcher) this.target;
                final Handler handler2 = (Handler) this.argument;
                watcher.getClass();
                openSocket:
                {
                    try {
                        watcher.groupAddress = InetAddress.getByName("224.0.0.251");
                    }
                    catch (final IOException ex5) {
                        System.err.println("[DraveTix Device Agent] mDNS group address unavailable: " + ex5.getMessage());
                        break openSocket;
                    }
                    MulticastSocket multicastSocket = null;
                    try {
                        multicastSocket = new MulticastSocket(null);
                        multicastSocket.setReuseAddress(true);
                        multicastSocket.bind(new InetSocketAddress(5353));
                        multicastSocket.setTimeToLive(255);
                        watcher.joinGroup(multicastSocket);
                        watcher.mdnsSocket = multicastSocket;
                        watcher.sendOnly = false;
                    }
                    catch (final IOException ex3) {
                        if (multicastSocket != null) {
                            multicastSocket.close();
                        }
                        // Port 5353 is taken: fall back to a socket that can only announce.
                        System.err.println("[DraveTix Device Agent] mDNS bind 5353 failed, send-only: " + ex3.getMessage());
                        try {
                            final MulticastSocket multicastSocket2 = new MulticastSocket();
                            multicastSocket2.setTimeToLive(255);
                            watcher.mdnsSocket = multicastSocket2;
                            watcher.sendOnly = true;
                        }
                        catch (final IOException ex4) {
                            System.err.println("[DraveTix Device Agent] mDNS send socket unavailable: " + ex4.getMessage());
                            watcher.mdnsSocket = null;
                        }
                    }
                }
                final Context context = watcher.context;
                if (context == null) {
                    System.err.println("[DraveTix Device Agent] mDNS network callback unavailable: no shell-attributed context (startup + periodic announce only)");
                }
                else {
                    try {
                        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                        if (connectivityManager != null) {
                            final NetworkCallbackAdapter networkCallback = new NetworkCallbackAdapter(watcher, 3);
                            final Handler workHandler;
                            synchronized (watcher.lock) {
                                workHandler = watcher.callbackClosed ? null : watcher.workHandler;
                            }
                            if (workHandler != null) {
                                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback, workHandler);
                                final boolean closed;
                                synchronized (watcher.lock) {
                                    closed = watcher.callbackClosed;
                                    if (!closed) {
                                        watcher.connectivity = connectivityManager;
                                        watcher.networkCallback = networkCallback;
                                    }
                                }
                                // Closed while registering: undo the registration.
                                if (closed) {
                                    connectivityManager.unregisterNetworkCallback(networkCallback);
                                }
                            }
                        }
                    }
                    catch (final java.lang.Throwable t3) {
                        System.err.println("[DraveTix Device Agent] mDNS network callback registration failed: " + t3.getMessage());
                        watcher.connectivity = null;
                        watcher.networkCallback = null;
                    }
                }
                if (watcher.mdnsSocket != null && !watcher.sendOnly) {
                    final Thread thread = new Thread(new MdnsReceiver(watcher, 2), "amdp-mdns-rx");
                    thread.setDaemon(true);
                    thread.start();
                }
                watcher.announceAll();
                handler2.postDelayed(watcher.periodicTask, 900000L);
                return;
            }

            case 15: {
                final HelperClient helperClient = (HelperClient) this.target;
                final Socket socket = (Socket) this.argument;
                helperClient.getClass();
                try {
                    helperClient.serve(socket);
                    return;
                }
                finally {
                    synchronized ((HashSet) helperClient.openSockets) {
                        ((HashSet) helperClient.openSockets).remove(socket);
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        }
                        catch (final Exception ex6) {}
                    }
                }
            }

            case 16: {
                final Socket socket2 = (Socket) this.argument;
                final WebAdminServer webAdminServer = (WebAdminServer) this.target;
                final Lifecycle lifecycle = webAdminServer.lifecycle;
                try {
                    socket2.setTcpNoDelay(true);
                    socket2.setSoTimeout(5000);
                    final int port = socket2.getPort();
                    final int localPort = socket2.getLocalPort();
                    // The connection may take a moment to appear in /proc/net; retry before giving up.
                    int uid = -1;
                    for (int attempt = 0; attempt < 10; ++attempt) {
                        uid = Dradenex.findUid(port, localPort, "/proc/net/tcp");
                        if (uid < 0) {
                            uid = Dradenex.findUid(port, localPort, "/proc/net/tcp6");
                        }
                        if (uid >= 0) {
                            break;
                        }
                        try {
                            Thread.sleep(20L);
                        }
                        catch (final InterruptedException obj) {
                            Thread.currentThread().interrupt();
                            uid = -1;
                            break;
                        }
                    }
                    if (uid < 0 || !webAdminServer.isAllowedUid(uid)) {
                        WebAdminServer.writeLine(socket2.getOutputStream(), "{\"ok\":false,\"error\":\"forbidden\"}");
                        return;
                    }
                    final InputStream inputStream = socket2.getInputStream();
                    final OutputStream outputStream = socket2.getOutputStream();
                    while (true) {
                        final String line = WebAdminServer.readLine(inputStream);
                        if (line == null) {
                            return;
                        }
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        if ("{\"op\":\"widget.stream\"}".equals(line.trim())) {
                            WebAdminServer.writeLine(outputStream, "{\"ok\":true}");
                            webAdminServer.agent.streamWidget(socket2);
                            return;
                        }
                        final Outcome handleRequest = webAdminServer.handleRequest(line);
                        if (handleRequest.flag) {
                            try {
                                WebAdminServer.writeLine(outputStream, (String) handleRequest.payload);
                            }
                            finally {
                                lifecycle.stop();
                            }
                            return;
                        }
                        WebAdminServer.writeLine(outputStream, (String) handleRequest.payload);
                    }
                }
                catch (final IOException ex7) {
                    // Connection dropped; the socket is closed below.
                }
                catch (final java.lang.Throwable obj2) {
                    System.err.println("[DraveTix Web Gateway] admin connection failed: " + obj2);
                }
                finally {
                    WebAdminServer.closeQuietly(socket2);
                }
                return;
            }

            case 17: {
                final ProcessWatcher processWatcher = (ProcessWatcher) this.target;
                final Process process = (Process) this.argument;
                processWatcher.getClass();
                try {
                    processWatcher.exitCode = process.waitFor();
                }
                catch (final InterruptedException ex8) {
                    Thread.currentThread().interrupt();
                }
                // Wake the reader once the process has exited.
                try {
                    Os.write(processWatcher.pipe, new byte[] { 1 }, 0, 1);
                }
                catch (final ErrnoException | InterruptedIOException ex9) {}
                return;
            }

            case 18: {
                ((NotificationGateway) this.target).unsubscribe((TimedRequest) this.argument);
                return;
            }

            case 19: {
                drainOutput();
                return;
            }

            case 20: {
                closeRoomsAfterDeadline();
                return;
            }

            default: {
                final SignalingClient signalingClient = (SignalingClient) this.target;
                final SignalSocket socket3 = (SignalSocket) this.argument;
                signalingClient.getClass();
                try {
                    while (!signalingClient.stopped && !socket3.closed) {
                        Thread.sleep(25000L);
                        socket3.send("ping");
                    }
                }
                catch (final InterruptedException ex13) {
                    Thread.currentThread().interrupt();
                }
                catch (final IOException ex14) {}
                return;
            }
        }
    }
}
