package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mirror server's bridges to the app: MirrorServerMain runs from its main in this process (as
 * in MirrorServerMainTest), its broadcasts reach the app's receivers through
 * ShadowShellActivityManager, and the test plays the host on its stdin and stdout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorBridgesTest.ShadowDupParcelFileDescriptor.class)
public class MirrorBridgesTest {
    private MirrorServerMainTest.InProcessChild child;
    private DataOutputStream host;
    private DataInputStream fromServer;

    @Before
    public void startServer() throws Exception {
        String[] args = {"240", "1000000", "0", "mirror-source", "bridges1", "device-auxiliary", "0", "false",
                "false", "false", "mirror", "60", "1000000", "local-pcm"};
        child = new MirrorServerMainTest.InProcessChild(args);
        host = new DataOutputStream(child.getOutputStream());
        fromServer = new DataInputStream(child.getInputStream());
        assertEquals(MirrorServerMain.MAGIC, fromServer.readInt());
        fromServer.readInt();
        fromServer.readLong();
        fromServer.readUnsignedByte();
    }

    @After
    public void stopServer() throws Exception {
        host.writeByte(11);
        host.flush();
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
    }

    /** Import files: a host file lands in Download/DraveTix through the app's file-share receiver. */
    @Test
    public void hostFileLandsInDownload() throws Exception {
        byte[] body = "hello from the host".getBytes(StandardCharsets.UTF_8);
        host.writeByte(13);
        host.writeInt(1);
        writeString("notes.txt");
        host.writeInt(body.length);
        host.write(body);
        host.flush();
        File landed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DraveTix/notes.txt");
        awaitOnMainLooper(() -> landed.length() == body.length);
        assertEquals("hello from the host", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));
    }

    private void writeString(String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        host.writeInt(bytes.length);
        host.write(bytes);
    }

    /** Runs the main looper (where the app's receivers run) until the condition holds. */
    static void awaitOnMainLooper(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A descriptor sent in a parcel stays readable on the receiving side while the sender still
     * holds it, as binder's dup makes it on the device (Robolectric's own shadow needs the sender
     * to close it first).
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected void writeToParcel(Parcel out, int flags) {
            int start = out.dataPosition();
            super.writeToParcel(out, flags);
            int end = out.dataPosition();
            out.setDataPosition(start);
            int id = out.readInt();
            out.setDataPosition(end);
            File file = ReflectionHelpers.getField(this, "origFile");
            Map<Integer, RandomAccessFile> inTransit =
                    ReflectionHelpers.getStaticField(ShadowParcelFileDescriptor.class, "filesInTransitById");
            try {
                inTransit.put(id, new RandomAccessFile(file, "r"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
