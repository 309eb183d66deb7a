package com.mirotra.andfiles.helper.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync service as the desktop client meets it: adb sync frames over a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private static final String MEDIA = "/andfiles-media-virtual";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSocket server;
    private Socket client;
    private Thread serving;
    private final AtomicReference<Throwable> serverError = new AtomicReference<>();
    private DataInputStream in;
    private OutputStream out;

    @After
    public void tearDown() throws Exception {
        MediaStoreCollections.setTestSnapshots(null);
        if (client != null) client.close();
        if (server != null) server.close();
    }

    @Test
    public void listPullPushAndErrorsOverLoopback() throws Exception {
        File dir = tmp.newFolder("share");
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        connect();

        request("LIS2", dir.getPath());
        assertEquals(Arrays.asList(".", "..", "a.txt", "sub"), readDents2(null));

        request("RECV", dir.getPath() + "/a.txt");
        assertEquals("DATA", id());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), bytes(u32()));
        assertEquals("DONE", id());
        u32();

        // Push into a folder that does not exist yet; until DONE only "<target>.tmp" exists.
        File target = new File(dir, "new/b.txt");
        File temp = new File(dir, "new/b.txt.tmp");
        request("SEND", target.getPath() + ",420");
        frame("DATA", "world".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 500 && temp.length() < 5; i++) Thread.sleep(10);
        assertEquals(5, temp.length());
        assertFalse(target.exists());
        frame("DONE", 1_700_000_000);
        assertEquals("OKAY", id());
        assertEquals(0, u32());
        assertEquals("world", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(1_700_000_000_000L, target.lastModified());
        assertFalse(temp.exists());

        // An empty upload may not replace a non-empty file: FAIL, the file and no temp left behind.
        request("SEND", target.getPath() + ",420");
        frame("DONE", 0);
        assertTrue(readFail().contains("refusing to replace"));
        assertEquals("world", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(temp.exists());

        request("RECV", dir.getPath() + "/missing.txt");
        assertEquals("not a file", readFail());
        request("LIS2", dir.getPath() + "/missing");
        assertEquals("failed to list directory", readFail());
        // A SEND refused before its data is read still consumes its frames, so the stream stays aligned.
        request("SEND", target.getPath() + ",x");
        frame("DATA", "abc".getBytes(StandardCharsets.UTF_8));
        frame("DONE", 0);
        assertEquals("bad SEND mode", readFail());
        // An unknown request id is refused and its payload skipped, so the next request still works.
        request("XXXX", "payload");
        assertEquals("unsupported sync command: XXXX", readFail());
        request("STA2", dir.getPath() + "/a.txt");
        assertEquals("STA2", id());
        assertEquals(0, u32());
        bytes(16);
        assertEquals(0100000, u32() & 0170000);
        bytes(12);
        assertEquals(5L, u64());
        bytes(24);

        quit();
    }

    @Test
    public void mediaTreeListsCollidingNamesWithIdAndServesThem() throws Exception {
        File photo = tmp.newFile("p.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(new MediaStoreCollections.RawRow(10, "foo.jpg", 4, 1_600_000_000L, photo.getPath()));
        rows.add(new MediaStoreCollections.RawRow(11, "FOO.jpg", 7, 1_600_000_001L, "/nowhere/11"));
        rows.add(new MediaStoreCollections.RawRow(12, "bar.png", 9, 1_600_000_002L, "/nowhere/12"));
        Map<MediaStoreCollections.Collection, MediaStoreCollections.Snapshot> snapshots =
                new EnumMap<>(MediaStoreCollections.Collection.class);
        snapshots.put(MediaStoreCollections.Collection.IMAGES, MediaStoreCollections.buildSnapshot(rows));
        MediaStoreCollections.setTestSnapshots(snapshots);
        connect();

        request("LIS2", MEDIA);
        assertEquals(Arrays.asList("images", "videos", "audio"), readDents2(040555));
        request("LIS2", MEDIA + "/images");
        assertEquals(Arrays.asList("foo~10.jpg", "FOO~11.jpg", "bar.png"), readDents2(0100444));

        request("RECV", MEDIA + "/images/foo~10.jpg");
        assertEquals("DATA", id());
        assertArrayEquals("jpeg".getBytes(StandardCharsets.UTF_8), bytes(u32()));
        assertEquals("DONE", id());
        assertEquals(1_600_000_000, u32());
        // The raw name of a colliding entry names nothing.
        request("RECV", MEDIA + "/images/foo.jpg");
        assertEquals("not a file", readFail());
        request("LIS2", MEDIA + "/images/../../etc");
        assertEquals("unsupported media path", readFail());
        // The tree is read-only; the upload's frames are drained, so the stream stays aligned.
        request("SEND", MEDIA + "/images/new.jpg,420");
        frame("DATA", new byte[]{1, 2, 3});
        frame("DONE", 0);
        assertEquals("media collections are read-only", readFail());
        quit();
    }

    @Test
    public void mediaSelfTestPasses() throws Exception {
        MediaSelfTest.run();
    }

    // ---- a minimal adb sync client ----

    private void connect() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serving = new Thread(() -> {
            try (Socket s = server.accept()) {
                SyncService.handle(s.getInputStream(), s.getOutputStream());
            } catch (Throwable t) {
                serverError.set(t);
            }
        }, "sync-test-server");
        serving.start();
        client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        client.setSoTimeout(10_000);
        in = new DataInputStream(client.getInputStream());
        out = client.getOutputStream();
    }

    private void quit() throws Exception {
        frame("QUIT", 0);
        serving.join(10_000);
        assertFalse(serving.isAlive());
        if (serverError.get() != null) throw new AssertionError(serverError.get());
        assertEquals(-1, in.read());
    }

    private void request(String id, String path) throws IOException {
        frame(id, path.getBytes(StandardCharsets.UTF_8));
    }

    private void frame(String id, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id.getBytes(StandardCharsets.US_ASCII));
        writeU32(b, payload.length);
        b.write(payload);
        out.write(b.toByteArray());
        out.flush();
    }

    private void frame(String id, int value) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id.getBytes(StandardCharsets.US_ASCII));
        writeU32(b, value);
        out.write(b.toByteArray());
        out.flush();
    }

    /** Names of DNT2 entries up to the DONE frame; checks each file-type mode when one is given. */
    private List<String> readDents2(Integer mode) throws IOException {
        List<String> names = new ArrayList<>();
        while (true) {
            String id = id();
            if ("DONE".equals(id)) {
                assertArrayEquals(new byte[72], bytes(72));
                return names;
            }
            assertEquals("DNT2", id);
            assertEquals(0, u32());
            bytes(16);
            int m = u32();
            if (mode != null) assertEquals((int) mode, m);
            bytes(44);
            names.add(new String(bytes(u32()), StandardCharsets.UTF_8));
        }
    }

    private String readFail() throws IOException {
        assertEquals("FAIL", id());
        return new String(bytes(u32()), StandardCharsets.UTF_8);
    }

    private String id() throws IOException {
        return new String(bytes(4), StandardCharsets.US_ASCII);
    }

    private byte[] bytes(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private int u32() throws IOException {
        byte[] b = bytes(4);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private long u64() throws IOException {
        return (u32() & 0xffffffffL) | (long) u32() << 32;
    }

    private static void writeU32(OutputStream o, int v) throws IOException {
        o.write(v);
        o.write(v >>> 8);
        o.write(v >>> 16);
        o.write(v >>> 24);
    }
}
