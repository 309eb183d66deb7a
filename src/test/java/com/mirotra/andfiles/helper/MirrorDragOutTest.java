package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.DragEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.dradenex.MediaSession2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drag-out: the host arms a drag (control 32), the input method's catcher reports ready, a file
 * dropped on it reaches the input method's drag host, and the server pulls it to the host as
 * envelopes (packet 30).
 */
@RunWith(RobolectricTestRunner.class)
// MirrorBridgesTest's descriptor shadow too: run first with another shadow set, this test leaves that one's
// file save without its offers (order-dependent, seen in full runs).
@Config(shadows = {ShadowShellActivityManager.class, MirrorBridgesTest.ShadowDupParcelFileDescriptor.class})
public class MirrorDragOutTest {
    @Test
    public void aFileDroppedOnTheCatcherReachesTheHostAsEnvelopes() throws Exception {
        Robolectric.setupContentProvider(FileProvider.class, "drag.test");
        String[] args = {"240", "1000000", "2", "mirror-source", "drag1", "focused-app", "0", "false", "true",
                "false", "mirror", "60", "1000000", "local-pcm"};
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(args);
        DataInputStream wire = new DataInputStream(child.getInputStream());
        wire.readNBytes(17);
        BlockingQueue<ByteBuffer> envelopes = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (int tag; (tag = wire.readUnsignedByte()) >= 0; ) {
                    if (tag == 30) envelopes.add(ByteBuffer.wrap(wire.readNBytes(wire.readInt())));
                    else if (!MediaSession2.consumePacket(wire, tag)) return;
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        Intent bridge = null;
        for (long deadline = System.currentTimeMillis() + 5000; bridge == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (MirrorImeProtocol.BRIDGE_ACTION.equals(intent.getAction())) bridge = intent;
            }
        }
        assertNotNull(bridge);
        IBinder server = ((MirrorImeBridgeBinderParcel) bridge.getParcelableExtra(MirrorImeProtocol.BRIDGE_EXTRA_BINDER)).binder;
        BlockingQueue<Long> prepared = new LinkedBlockingQueue<>();
        IBinder client = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code == 13) prepared.add(data.readLong());
                return true;
            }
        };
        Parcel register = Parcel.obtain();
        register.writeString(bridge.getStringExtra(MirrorImeProtocol.BRIDGE_EXTRA_SESSION_TOKEN));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_SERVER_EPOCH, 0));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_GENERATION, 0));
        register.writeLong(bridge.getLongExtra(MirrorImeProtocol.BRIDGE_EXTRA_REGISTER_SEQ, 0));
        for (int value : new int[]{0, 2, 1, 1, 1, 0}) register.writeInt(value);
        register.writeStrongBinder(client);
        register.setDataPosition(0);
        server.transact(1, register, null, IBinder.FLAG_ONEWAY);

        DataOutputStream control = new DataOutputStream(child.getOutputStream());
        control.writeByte(32);
        control.writeInt(1);
        control.writeByte(1);
        control.flush();
        Long transactionId = prepared.poll(5, TimeUnit.SECONDS);
        assertNotNull("the input method is asked for its catcher", transactionId);

        // The catcher is laid out (code 15, as InsetsWriter writes it): the host gets its rect.
        MirrorDragOutSession.Route route = new MirrorDragOutSession.Route("drag1", 2, 0, transactionId);
        Parcel ready = Parcel.obtain();
        MirrorImeProtocol.writeDragRoute(ready, route);
        ready.writeString("ready1");
        MirrorImeProtocol.writeRect(ready, new Rect(120, 200, 123, 203));
        ready.writeInt(42);
        ready.setDataPosition(0);
        server.transact(15, ready, Parcel.obtain(), 0);
        ByteBuffer catcher = envelopes.poll(5, TimeUnit.SECONDS);
        assertEquals(MirrorDragOutSession.ENVELOPE_CATCHER_READY, catcher.get());
        assertEquals(transactionId.longValue(), catcher.getLong());
        assertEquals(120, catcher.getInt());

        // The drop on the catcher goes to the input method's drag host (as MirrorInputMethodService
        // makes it), which sends the metadata.
        MirrorDragOutHost host = new MirrorDragOutHost(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        host.handleDragStarted(route, server, "ready1");
        host.handleDrop(route, drop(Uri.parse("content://drag.test/notes.txt")), "ready1");
        ByteBuffer metadata = null;
        for (long deadline = System.currentTimeMillis() + 5000; metadata == null && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            metadata = envelopes.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the item's metadata reaches the host", metadata);
        assertEquals(MirrorDragOutSession.ENVELOPE_METADATA, metadata.get());
        metadata.position(17);
        assertEquals("notes.txt", string(metadata));
        assertEquals("text/plain", string(metadata));
        assertEquals(5L, metadata.getLong());

        control.writeByte(32);
        control.writeInt(9);
        control.writeByte(2);
        control.writeLong(transactionId);
        control.flush();
        ByteBuffer chunk = envelopes.poll(5, TimeUnit.SECONDS);
        assertEquals(MirrorDragOutSession.ENVELOPE_CHUNK, chunk.get());
        chunk.position(chunk.position() + 8 + 8 + 4 + 8);
        byte[] bytes = new byte[chunk.getInt()];
        chunk.get();
        chunk.get(bytes);
        assertEquals("hello", new String(bytes, StandardCharsets.UTF_8));
        assertEquals(MirrorDragOutSession.ENVELOPE_ITEM_DONE, envelopes.poll(5, TimeUnit.SECONDS).get());
        ByteBuffer terminal = envelopes.poll(5, TimeUnit.SECONDS);
        assertEquals(MirrorDragOutSession.ENVELOPE_TERMINAL, terminal.get());
        terminal.getLong();
        assertEquals(MirrorDragOutSession.STATUS_OK, terminal.get());
        control.writeByte(11);
        control.flush();
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    }

    /** The drop rules: an unsupported MIME type or an item without a URI is refused. */
    @Test
    public void dropsWithAnUnsupportedTypeOrNoUriAreRefused() throws Exception {
        DragEvent font = event(DragEvent.ACTION_DROP, new ClipData(new ClipDescription("f", new String[]{"font/ttf"}),
                new ClipData.Item(Uri.parse("content://drag.test/a.ttf"))));
        MirrorDragOutSession.Validation mime = MirrorDragOutSession.validateDrop(font);
        assertFalse(mime.accepted);
        assertEquals(MirrorDragOutSession.STATUS_MIME_UNSUPPORTED, mime.status);
        DragEvent text = event(DragEvent.ACTION_DROP, new ClipData(new ClipDescription("t", new String[]{"Text/Plain "}),
                new ClipData.Item("no uri")));
        assertEquals(MirrorDragOutSession.STATUS_EMPTY_PAYLOAD, MirrorDragOutSession.validateDrop(text).status);
        assertTrue(MirrorDragOutSession.validateDragStarted(text).accepted);
        assertEquals(MirrorDragOutSession.STATUS_INTERNAL, MirrorDragOutSession.normalizeStatus(0));
        assertEquals(1L, MirrorDragOutSession.nextTransactionId(Long.MAX_VALUE));
    }

    private static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static DragEvent event(int action, ClipData clip) {
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mClipData", clip);
        ReflectionHelpers.setField(event, "mClipDescription", clip.getDescription());
        return event;
    }

    /** A drop carrying a granted URI, as the system hands it to the catcher. */
    private static DragEvent drop(Uri uri) throws Exception {
        DragEvent event = event(DragEvent.ACTION_DROP, new ClipData(new ClipDescription("notes", new String[]{"text/plain"}),
                new ClipData.Item(uri)));
        Class<?> permissions = Class.forName("com.android.internal.view.IDragAndDropPermissions");
        ReflectionHelpers.setField(event, "mDragAndDropPermissions", java.lang.reflect.Proxy.newProxyInstance(
                permissions.getClassLoader(), new Class<?>[]{permissions}, (proxy, method, arguments) -> null));
        return event;
    }

    /** A document provider that holds one five-byte file. */
    public static final class FileProvider extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 5L});
            return cursor;
        }
        @Override public String getType(Uri uri) {
            return "text/plain";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("drag", ".txt");
                Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
