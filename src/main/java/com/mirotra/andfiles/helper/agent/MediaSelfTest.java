/*
 * Checks the media virtual tree without a device. Synthetic RawRow lists go through
 * MediaStoreCollections.buildSnapshot to pin down the visible-name rules, and
 * SyncService.MediaPath.parse is probed with accepted and rejected paths. Whole sync sessions are
 * replayed through SyncService.handle over in-memory streams. Each wire test installs a
 * one-collection snapshot map with injectImages, builds a request with syncFrame or
 * writeSyncHeader, and lets driveSync append a QUIT frame and return every reply byte. WireReader
 * walks that reply as little-endian fields with one cursor, and the installed map is shared static
 * state that run clears at the end.
 */
package com.mirotra.andfiles.helper.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Pure-JVM regression suite for the MediaStore virtual tree logic: collision-free naming,
 * reverse-mapping by stable id, the path grammar whitelist, and the virtual tree's read-only
 * behaviour over the sync wire.
 *
 * <p>{@code MediaStoreCollections} is fed synthetic {@link MediaStoreCollections.RawRow}s through
 * {@code buildSnapshot}, and the {@code LIST}/{@code LIS2}/{@code STAT}/{@code STA2}/{@code RECV}/{@code SEND}
 * dispatch is driven end-to-end by serialising sync requests to a {@link ByteArrayInputStream} and
 * parsing the produced wire bytes from a {@link ByteArrayOutputStream} via {@code SyncService#handle}.</p>
 */
final class MediaSelfTest {

    /**
     * Root of the virtual tree as the parser sees it; the grammar test shows it matches only as a
     * whole path segment, since a path that merely begins with this text parses as null.
     */
    private static final String PREFIX = "/andfiles-media-virtual";
    /**
     * Octal st_mode: 040000 is the POSIX directory type bit and 0555 gives read and search
     * permission to everyone.
     */
    private static final int MEDIA_DIR_MODE = 040555;
    /**
     * Octal st_mode for a regular file (0100000) with read-only 0444 permissions; every DENT,
     * DNT2, STAT and STA2 check expects exactly this value for image entries.
     */
    private static final int MEDIA_FILE_MODE = 0100444;
    /**
     * Bytes of a stat_v2 body after its four-byte tag; assertStatV2Payload reads it as five u32
     * and six u64 fields, 5*4 + 6*8 = 68.
     */
    private static final int STAT_V2_PAYLOAD_LENGTH = 68;
    /**
     * Length of a DNT2 record without its name bytes, 68 + 4; the LIS2 tests skip exactly this
     * many bytes after DONE.
     */
    private static final int DENT_V2_PAYLOAD_LENGTH = 72;

    /**
     * Holds only static checks, so no instance is ever made.
     */
    private MediaSelfTest() {
    }

    /** Runs the whole suite. Throws {@link AssertionError} on the first failed check. */
    static void run() throws IOException {
        // The checks stop at the first AssertionError; each wire test installs its own snapshot
        // map before driving the service, so none of them reads rows left by an earlier test.
        try {
            testNamingStaticThreeWayCollision();
            testNamingCaseEquivalence();
            testNamingNfcNfdEquivalence();
            testReverseForgedIdNotFound();
            testReverseRenamedStaleNotFound();
            testBoundedDriftDifferentKeyNoChange();
            testInvalidDisplayNamesSkipped();
            testGrammarWhitelist();
            testWireListV1();
            testWireListV2();
            testWireStatV1();
            testWireStatV2();
            testWireRecvV1();
            testWireEmptyCollectionListV2();
            testWireNotFoundStatV2();
            testWireOversizedNameClamped();
            testSendRefusedReadOnly();
        } finally {
            // Runs whether the suite passes or throws, so the synthetic IMAGES map left by the
            // last wire test never outlives the suite.
            MediaStoreCollections.setTestSnapshots(null);
        }
        // Reached only when every check above returned without throwing.
        System.out.println("PASS MediaSelfTest naming=ok reverse=ok grammar=ok wire-v1=ok wire-v2=ok send=ok");
    }

    // ------------------------------------------------------------------
    // Naming. Pure: raw rows -> visible names.
    // ------------------------------------------------------------------

    private static void testNamingStaticThreeWayCollision() {
        // id10 foo.jpg, id11 foo.jpg, id44 foo~44.jpg -> foo~10.jpg, foo~11.jpg, foo~44.jpg
        // (foo~44.jpg is an existing raw name and is never re-suffixed).
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(row(10, "foo.jpg"));
        rows.add(row(11, "foo.jpg"));
        rows.add(row(44, "foo~44.jpg"));
        MediaStoreCollections.Snapshot snap = MediaStoreCollections.buildSnapshot(rows);

        // All three rows survive; a collision is resolved by renaming, not by dropping a row.
        assertEquals(3, snap.entries.size(), "three-way size");
        assertEquals("foo~10.jpg", visible(snap, 10), "foo id10 suffixed");
        assertEquals("foo~11.jpg", visible(snap, 11), "foo id11 suffixed");
        assertEquals("foo~44.jpg", visible(snap, 44), "real foo~44 unchanged");
        assertTrue(snap.byVisibleName.containsKey("foo~10.jpg"), "map foo~10");
        assertTrue(snap.byVisibleName.containsKey("foo~11.jpg"), "map foo~11");
        assertTrue(snap.byVisibleName.containsKey("foo~44.jpg"), "map foo~44");
        // Reverse lookup by visible name must yield the stored entry itself, checked here through
        // its id.
        assertEquals(44L, snap.byVisibleName.get("foo~44.jpg").id, "foo~44 -> id44");
    }

    private static void testNamingCaseEquivalence() {
        // Photo.JPG (id1) + photo.jpg (id2): folded-equal -> both suffixed, but the ORIGINAL case is
        // preserved.
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(row(1, "Photo.JPG"));
        rows.add(row(2, "photo.jpg"));
        MediaStoreCollections.Snapshot snap = MediaStoreCollections.buildSnapshot(rows);

        // The suffix goes before the last dot and the extension keeps its case, so Photo.JPG with
        // id 1 becomes Photo~1.JPG rather than Photo~1.jpg.
        assertEquals("Photo~1.JPG", visible(snap, 1), "case-eq id1 suffixed preserves original case");
        assertEquals("photo~2.jpg", visible(snap, 2), "case-eq id2 suffixed");
    }

    private static void testNamingNfcNfdEquivalence() {
        // Two DISTINCT strings (NFC U+00E9 vs NFD e + U+0301) collide and both get an id suffix; each
        // id's visible name still carries ITS OWN original representation.
        String nfc = "caf\u00E9.jpg";          // U+00E9
        String nfd = "cafe\u0301.jpg";         // 'e' + U+0301
        // Guards the premise: if the two literals compared equal, this would be an exact-duplicate
        // case instead of a normalization one.
        assertTrue(!nfc.equals(nfd), "nfc/nfd are distinct raw strings");

        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(row(1, nfc));
        rows.add(row(2, nfd));
        MediaStoreCollections.Snapshot snap = MediaStoreCollections.buildSnapshot(rows);

        assertTrue(visible(snap, 1).contains("~1."), "nfc id1 suffixed");
        assertTrue(visible(snap, 2).contains("~2."), "nfd id2 suffixed");
        // Worked example: nfc.replace gives the U+00E9 form followed by ~1.jpg, so the suffix is
        // spliced into the raw string without normalizing it first.
        assertEquals(nfc.replace(".jpg", "~1.jpg"), visible(snap, 1), "nfc form preserved");
        assertEquals(nfd.replace(".jpg", "~2.jpg"), visible(snap, 2), "nfd form preserved");
    }

    private static void testReverseForgedIdNotFound() {
        // A real entry id5 with no collision stays "unique.jpg"; "unique~5.jpg" must NOT resolve.
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(row(5, "unique.jpg"));
        MediaStoreCollections.Snapshot snap = MediaStoreCollections.buildSnapshot(rows);

        assertTrue(snap.byVisibleName.get("unique.jpg") != null, "real name resolves");
        // Without a collision no suffix is made, so the ~5 form is not an alias for id 5, even
        // though 5 is a real id.
        assertTrue(snap.byVisibleName.get("unique~5.jpg") == null, "forged ~realId notFound");
        // An id that exists nowhere must fail in the same way.
        assertTrue(snap.byVisibleName.get("unique~999.jpg") == null, "forged ~fakeId notFound");
    }

    private static void testReverseRenamedStaleNotFound() {
        // Collide foo~10/foo~11, then rename id10 so it no longer collides: the surviving entry
        // reverts to foo.jpg and the OLD "foo~10.jpg" must notFound.
        List<MediaStoreCollections.RawRow> before = new ArrayList<>();
        before.add(row(10, "foo.jpg"));
        before.add(row(11, "foo.jpg"));
        // Baseline: with both rows named foo.jpg, id 10 is listed as foo~10.jpg.
        assertTrue(MediaStoreCollections.buildSnapshot(before).byVisibleName.containsKey("foo~10.jpg"),
                "A has foo~10");

        List<MediaStoreCollections.RawRow> after = new ArrayList<>();
        after.add(row(10, "renamed.jpg"));   // id10 renamed away
        after.add(row(11, "foo.jpg"));       // id11 now alone
        // A fresh snapshot is built from the changed rows; the checks below require that no name
        // from the first snapshot carries over.
        MediaStoreCollections.Snapshot afterSnap = MediaStoreCollections.buildSnapshot(after);

        assertTrue(afterSnap.byVisibleName.get("foo~10.jpg") == null, "stale foo~10 notFound after rename");
        assertTrue(afterSnap.byVisibleName.containsKey("renamed.jpg"), "renamed resolves");
        // With only one foo.jpg left, id 11 drops its suffix instead of keeping foo~11.jpg.
        assertTrue(afterSnap.byVisibleName.containsKey("foo.jpg"), "id11 reverts to foo.jpg");
    }

    private static void testBoundedDriftDifferentKeyNoChange() {
        // Entries keep their visible name when a DIFFERENT, non-colliding name is added.
        List<MediaStoreCollections.RawRow> before = new ArrayList<>();
        before.add(row(1, "a.jpg"));
        before.add(row(2, "b.jpg"));
        MediaStoreCollections.Snapshot s1 = MediaStoreCollections.buildSnapshot(before);
        assertEquals("a.jpg", visible(s1, 1), "a unchanged before");
        assertEquals("b.jpg", visible(s1, 2), "b unchanged before");

        List<MediaStoreCollections.RawRow> after = new ArrayList<>();
        after.add(row(1, "a.jpg"));
        after.add(row(2, "b.jpg"));
        // c.jpg clashes with neither a.jpg nor b.jpg after folding, so the names of a and b in the
        // second snapshot must equal those in the first.
        after.add(row(3, "c.jpg"));   // a different key appears
        MediaStoreCollections.Snapshot s2 = MediaStoreCollections.buildSnapshot(after);
        assertEquals("a.jpg", visible(s2, 1), "a unchanged after different-key add");
        assertEquals("b.jpg", visible(s2, 2), "b unchanged after different-key add");
        assertEquals("c.jpg", visible(s2, 3), "c present");
    }

    private static void testInvalidDisplayNamesSkipped() {
        // null / empty / '/' / over-long -> rows omitted.
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        rows.add(row(1, "ok.jpg"));
        // Four of the five rows are invalid: an empty name, a null name, a name containing a path
        // separator, and an over-long name.
        rows.add(row(2, ""));
        rows.add(row(3, null));
        rows.add(row(4, "has/slash.jpg"));
        StringBuilder overLong = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            overLong.append('x');
        }
        // 5000 x characters plus .jpg makes 5004 characters; the test only shows that this length
        // is rejected, not where the limit lies.
        rows.add(row(5, overLong + ".jpg"));
        MediaStoreCollections.Snapshot snap = MediaStoreCollections.buildSnapshot(rows);

        // Rejected rows are dropped rather than renamed or replaced, so exactly one entry remains.
        assertEquals(1, snap.entries.size(), "only valid row survives");
        assertEquals("ok.jpg", snap.entries.get(0).visibleName, "surviving row is ok.jpg");
    }

    // ------------------------------------------------------------------
    // Grammar whitelist.
    // ------------------------------------------------------------------

    private static void testGrammarWhitelist() {
        // The bare prefix and the prefix with one trailing slash both name the root.
        assertParse(PREFIX, "ROOT");
        assertParse(PREFIX + "/", "ROOT");

        // A single whitelisted segment names a collection.
        assertParse(PREFIX + "/images", "COLLECTION");
        assertParse(PREFIX + "/videos", "COLLECTION");

        // Two segments, a whitelisted collection followed by a name, make a file path.
        assertParse(PREFIX + "/images/foo.jpg", "FILE");

        // Outside the media tree entirely -> null (non-media behaviour).
        assertNull("/sdcard/DCIM");
        // A path that only starts with the prefix text lies outside the tree and returns null, so
        // the prefix has to end at a slash or at the end of the string.
        assertNull("/andfiles-media-virtual-evil");
        assertNull("/andfiles-media-virtual-evil/images");

        // Same tree, malformed composition -> INVALID.
        assertInvalid(PREFIX + "/images/");
        // Empty segments are INVALID both right after the prefix and between collection and name,
        // as is the trailing slash after a collection above, unlike the root's trailing slash.
        assertInvalid(PREFIX + "//images");
        assertInvalid(PREFIX + "/images//foo.jpg");
        // Dot segments are INVALID rather than resolved or normalized away, both at collection
        // depth and at file depth.
        assertInvalid(PREFIX + "/./foo");
        assertInvalid(PREFIX + "/../etc");
        assertInvalid(PREFIX + "/images/../secret");
        assertInvalid(PREFIX + "/images/a/b");     // depth>=3
        // "documents" is rejected because only images, videos and audio are whitelisted collections.
        assertInvalid(PREFIX + "/documents");          // non-whitelisted collection dir
        assertInvalid(PREFIX + "/documents/x.pdf");    // file under a non-whitelisted collection
    }

    // ------------------------------------------------------------------
    // Wire tests: drive SyncService over real sync frames, parse raw bytes.
    // ------------------------------------------------------------------

    private static void testWireListV1() throws IOException {
        // Both rows have distinct ids, sizes and mtimes, so a swapped or misplaced field shows up
        // as a mismatch.
        injectImages(row(100, "alpha.jpg", 111L, 1700000000L), row(101, "beta.png", 222L, 1700000100L));

        // LIST is the v1 listing: one DENT per entry, in the order the rows were given (here also
        // alphabetical), then DONE with a zero u32.
        byte[] out = driveSync(syncFrame("LIST", PREFIX + "/images"));
        WireReader r = new WireReader(out);

        assertDentV1(r, "alpha.jpg", MEDIA_FILE_MODE, 111L, 1700000000L);
        assertDentV1(r, "beta.png", MEDIA_FILE_MODE, 222L, 1700000100L);
        assertEquals("DONE", r.ascii(4), "LIST v1 DONE");
        assertEquals(0, r.u32(), "LIST v1 DONE zero");
        // No bytes may follow DONE, which also shows that the QUIT frame added by driveSync
        // produces no output.
        r.assertExhausted("LIST v1 tail");
    }

    private static void testWireListV2() throws IOException {
        injectImages(row(100, "alpha.jpg", 111L, 1700000000L), row(101, "beta.png", 222L, 1700000100L));

        // LIS2 replies with DNT2 records, which carry the full stat_v2 body before each name.
        byte[] out = driveSync(syncFrame("LIS2", PREFIX + "/images"));
        WireReader r = new WireReader(out);

        assertDentV2(r, "alpha.jpg", MEDIA_FILE_MODE, 111L, 1700000000L);
        assertDentV2(r, "beta.png", MEDIA_FILE_MODE, 222L, 1700000100L);

        // LIS2 normal DONE: DONE (4 bytes) followed by a 72-byte zero sentinel
        // (68 payload + 4 nameLength).
        assertEquals("DONE", r.ascii(4), "LIS2 DONE");
        // skip does not look at the bytes it passes, so their zero content is checked separately
        // by assertLis2DoneSentinelZero below.
        r.skip(DENT_V2_PAYLOAD_LENGTH);
        r.assertExhausted("LIS2 tail");

        assertLis2DoneSentinelZero(out);
    }

    private static void testWireStatV1() throws IOException {
        injectImages(row(200, "s.jpg", 4096L, 1699999999L));

        // The STAT v1 reply is the tag plus three u32 fields, mode, size and mtime, with no name;
        // 4096 and 1699999999 both fit in a signed int, so the int comparisons are exact.
        byte[] out = driveSync(syncFrame("STAT", PREFIX + "/images/s.jpg"));
        WireReader r = new WireReader(out);

        assertEquals("STAT", r.ascii(4), "STAT v1 cmd");
        assertEquals(MEDIA_FILE_MODE, r.u32(), "STAT v1 mode");
        assertEquals(4096, r.u32(), "STAT v1 size");
        assertEquals(1699999999, r.u32(), "STAT v1 mtime");
        r.assertExhausted("STAT v1 tail");
    }

    private static void testWireStatV2() throws IOException {
        injectImages(row(201, "s2.jpg", 5120L, 1699990000L));

        // The STA2 tag is echoed, then the same 68-byte body a DNT2 uses, with error 0 for a found
        // entry.
        byte[] out = driveSync(syncFrame("STA2", PREFIX + "/images/s2.jpg"));
        WireReader r = new WireReader(out);

        assertEquals("STA2", r.ascii(4), "STA2 cmd");
        assertStatV2Payload(r, MEDIA_FILE_MODE, 5120L, 1699990000L);
        r.assertExhausted("STA2 tail");
    }

    private static void testWireRecvV1() throws IOException {
        // A real temp file so RECV has actual bytes to read back.
        File tmp = File.createTempFile("androm-media-recv", ".bin");
        byte[] expected = "hello media recv".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(expected);
        }
        // The size is set to the payload's byte count, 16 for this text, and the path points at
        // the temp file, so the DATA length and content can be checked exactly.
        injectImages(new MediaStoreCollections.RawRow(300, "r.jpg", expected.length, 1699000000L,
                tmp.getAbsolutePath()));

        // For a 16-byte file the reply is a single DATA chunk of 16 bytes, then DONE carrying the
        // row's mtime rather than the temp file's own modification time.
        byte[] out = driveSync(syncFrame("RECV", PREFIX + "/images/r.jpg"));
        WireReader r = new WireReader(out);

        assertEquals("DATA", r.ascii(4), "RECV DATA");
        int dataLen = r.u32();
        assertEquals(expected.length, dataLen, "RECV DATA length");
        assertBytes(expected, r.bytes(dataLen), "RECV DATA payload");
        assertEquals("DONE", r.ascii(4), "RECV DONE");
        assertEquals(1699000000, r.u32(), "RECV DONE mtime");
        r.assertExhausted("RECV tail");

        tmp.delete();
    }

    private static void testWireEmptyCollectionListV2() throws IOException {
        // With no rows the collection exists but is empty, so the listing is just DONE plus 72
        // zero bytes, 76 bytes in all.
        injectImages();
        byte[] out = driveSync(syncFrame("LIS2", PREFIX + "/images"));
        WireReader r = new WireReader(out);
        assertEquals("DONE", r.ascii(4), "empty LIS2 DONE first");
        r.skip(DENT_V2_PAYLOAD_LENGTH);
        r.assertExhausted("empty LIS2 tail");

        assertLis2DoneSentinelZero(out);
    }

    private static void testWireNotFoundStatV2() throws IOException {
        // One real entry is present, so the collection itself resolves and only the file name is
        // missing.
        injectImages(row(1, "exists.jpg", 1L, 1L));

        byte[] out = driveSync(syncFrame("STA2", PREFIX + "/images/ghost.jpg"));
        WireReader r = new WireReader(out);
        assertEquals("STA2", r.ascii(4), "notFound STA2 cmd");
        assertTrue(r.u32() != 0, "notFound STA2 error nonzero (ENOENT)");
        // On a miss, the first u32 of the body is a nonzero error, and the remaining 64 bytes of
        // the 68-byte body are passed over unread.
        r.skip(STAT_V2_PAYLOAD_LENGTH - 4);
        r.assertExhausted("notFound STA2 tail");

        // A forged "~<id>" suffix form of an existing, non-colliding name still notFound.
        byte[] out2 = driveSync(syncFrame("STA2", PREFIX + "/images/exists~1.jpg"));
        WireReader r2 = new WireReader(out2);
        assertEquals("STA2", r2.ascii(4), "forged STA2 cmd");
        assertTrue(r2.u32() != 0, "forged suffix notFound");
    }

    private static void testWireOversizedNameClamped() throws IOException {
        // A long raw name must still fit in a DNT2 entry, with nameLength <= 4096.
        StringBuilder sb = new StringBuilder();
        // 4000 a characters plus .jpg give 4004 ASCII bytes, below the 4096 budget, so the
        // exact-length check below requires the name to pass through unshortened.
        for (int i = 0; i < 4000; i++) {
            sb.append('a');
        }
        String longName = sb.toString() + ".jpg";
        injectImages(row(1, longName, 1L, 1L));

        byte[] out = driveSync(syncFrame("LIS2", PREFIX + "/images"));
        WireReader r = new WireReader(out);
        // The first record must already be this entry, so a name of this length is not dropped
        // from the listing.
        assertEquals("DNT2", r.ascii(4), "long DNT2");
        // dentV2: error(4) + dev/ino(16) + mode(4) + nlink(4) + uid(4) + gid(4) + size(8) + atime(8) +
        // mtime(8) + ctime(8) = 68 bytes, then nameLength.
        r.skip(STAT_V2_PAYLOAD_LENGTH);
        int nameLength = r.u32();
        assertTrue(nameLength <= 4096, "DNT2 nameLength within 4096 budget");
        assertEquals(longName.getBytes(StandardCharsets.UTF_8).length, nameLength,
                "DNT2 nameLength exact");
    }

    private static void testSendRefusedReadOnly() throws IOException {
        // A real entry sits at the target path, so the refusal cannot come from a missing file.
        injectImages(row(1, "s.jpg", 1L, 1L));

        // SEND v1, mode "0644" at a media path: refused (virtual tree is read-only).
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        // The SEND argument is the path, then a comma, then the permission mode as the text 0644.
        writeSyncHeader(req, "SEND", PREFIX + "/images/s.jpg,0644");
        // A single DATA chunk of one payload byte, followed by a DONE whose u32 is zero, completes
        // an ordinary upload sequence.
        req.write("DATA".getBytes(StandardCharsets.US_ASCII));
        writeU32LE(req, 1);
        req.write(0x78);
        req.write("DONE".getBytes(StandardCharsets.US_ASCII));
        writeU32LE(req, 0);

        byte[] out = driveSync(req.toByteArray());
        WireReader r = new WireReader(out);
        // The whole reply is FAIL plus a length-prefixed UTF-8 reason, and nothing may follow it.
        assertEquals("FAIL", r.ascii(4), "SEND media FAIL");
        int reasonLength = r.u32();
        String reason = new String(r.bytes(reasonLength), StandardCharsets.UTF_8);
        assertTrue(reason.contains("read-only"), "SEND FAIL reason read-only");
        r.assertExhausted("SEND FAIL tail");
    }

    // ------------------------------------------------------------------
    // Fixture + sync-frame helpers
    // ------------------------------------------------------------------

    private static MediaStoreCollections.RawRow row(long id, String displayName) {
        // The naming tests need only id and name, so size and mtime are zero, and each row still
        // gets its own path built from its id.
        return new MediaStoreCollections.RawRow(id, displayName, 0L, 0L, "/dev/null/" + id);
    }

    private static MediaStoreCollections.RawRow row(long id, String displayName, long size, long mtimeSec) {
        // Wire tests use this form so that size and mtime appear in DENT, DNT2 and STAT replies.
        return new MediaStoreCollections.RawRow(id, displayName, size, mtimeSec, "/dev/null/" + id);
    }

    /** Installs a synthetic IMAGES snapshot built with {@code buildSnapshot}. */
    private static void injectImages(MediaStoreCollections.RawRow... images) {
        // Copies the varargs into a list; a call with zero arguments yields an empty IMAGES
        // snapshot.
        List<MediaStoreCollections.RawRow> rows = new ArrayList<>();
        for (MediaStoreCollections.RawRow r : images) {
            rows.add(r);
        }
        // Only IMAGES gets a key, so the other collections are absent from the map entirely.
        Map<MediaStoreCollections.Collection, MediaStoreCollections.Snapshot> map =
                new EnumMap<>(MediaStoreCollections.Collection.class);
        map.put(MediaStoreCollections.Collection.IMAGES, MediaStoreCollections.buildSnapshot(rows));
        // Replaces whatever map an earlier test installed; run clears it at the end.
        MediaStoreCollections.setTestSnapshots(map);
    }

    /**
     * Linear scan by id; an absent id is itself a test failure, which is how a row dropped by
     * mistake is caught.
     */
    private static String visible(MediaStoreCollections.Snapshot snap, long id) {
        for (MediaStoreCollections.MediaEntry e : snap.entries) {
            if (e.id == id) {
                return e.visibleName;
            }
        }
        throw new AssertionError("no entry for id " + id);
    }

    /**
     * Turns the checked IOException from writeSyncHeader into an AssertionError, so tests can
     * build frames inline.
     */
    private static byte[] syncFrame(String command, String argument) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeSyncHeader(out, command, argument);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    private static void writeSyncHeader(OutputStream out, String command, String argument) throws IOException {
        // Frame layout: four ASCII tag bytes, a little-endian u32 byte length, then the UTF-8
        // argument. For example, LIST for PREFIX + "/images" (30 bytes) is LIST, then 1E 00 00 00,
        // then those 30 bytes.
        out.write(command.getBytes(StandardCharsets.US_ASCII));
        byte[] argBytes = argument.getBytes(StandardCharsets.UTF_8);
        writeU32LE(out, argBytes.length);
        out.write(argBytes);
    }

    /** Appends a trailing QUIT frame so SyncService.handle returns, then reads its full output. */
    private static byte[] driveSync(byte[] requestFrame) throws IOException {
        // The zero-length QUIT frame ends the session after the single request, so the returned
        // bytes hold only that request's reply.
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.write(requestFrame);
        input.write("QUIT".getBytes(StandardCharsets.US_ASCII));
        writeU32LE(input, 0);

        ByteArrayInputStream in = new ByteArrayInputStream(input.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SyncService.handle(in, out);
        return out.toByteArray();
    }

    /**
     * A DENT v1 record is the tag, then mode, size and mtime as u32, then a u32 name length and
     * the UTF-8 name. Size and mtime are cast to int here, so any expectation above 2^31 - 1 would
     * wrap.
     */
    private static void assertDentV1(WireReader r, String name, int mode, long size, long mtime) {
        assertEquals("DENT", r.ascii(4), "DENT v1 cmd " + name);
        assertEquals(mode, r.u32(), "DENT v1 mode " + name);
        assertEquals((int) size, r.u32(), "DENT v1 size " + name);
        assertEquals((int) mtime, r.u32(), "DENT v1 mtime " + name);
        int nameLen = r.u32();
        byte[] expected = name.getBytes(StandardCharsets.UTF_8);
        // nameLen counts UTF-8 bytes, not characters.
        assertEquals(expected.length, nameLen, "DENT v1 nameLen " + name);
        assertBytes(expected, r.bytes(nameLen), "DENT v1 name " + name);
    }

    /**
     * DNT2 differs from DENT by carrying the full stat_v2 body, with 64-bit size and times.
     */
    private static void assertDentV2(WireReader r, String name, int mode, long size, long mtime) {
        assertEquals("DNT2", r.ascii(4), "DNT2 cmd " + name);
        assertStatV2Payload(r, mode, size, mtime);
        int nameLen = r.u32();
        byte[] expected = name.getBytes(StandardCharsets.UTF_8);
        assertEquals(expected.length, nameLen, "DNT2 nameLen " + name);
        assertBytes(expected, r.bytes(nameLen), "DNT2 name " + name);
    }

    private static void assertStatV2Payload(WireReader r, int mode, long size, long mtime) {
        // Virtual entries report error 0, zero dev, ino, uid and gid, one link, and the row's
        // mtime for all three timestamps.
        assertEquals(0, r.u32(), "stat_v2 error");
        assertEquals(0L, r.u64(), "stat_v2 dev");
        assertEquals(0L, r.u64(), "stat_v2 ino");
        assertEquals(mode, r.u32(), "stat_v2 mode");
        assertEquals(1, r.u32(), "stat_v2 nlink");
        assertEquals(0, r.u32(), "stat_v2 uid");
        assertEquals(0, r.u32(), "stat_v2 gid");
        assertEquals(size, r.u64(), "stat_v2 size");
        assertEquals(mtime, r.u64(), "stat_v2 atime");
        assertEquals(mtime, r.u64(), "stat_v2 mtime");
        assertEquals(mtime, r.u64(), "stat_v2 ctime");
    }

    private static void assertLis2DoneSentinelZero(byte[] out) {
        // The zero block is the last 72 bytes of the whole reply, so this check also depends on
        // QUIT adding nothing after it.
        int sentinelStart = out.length - DENT_V2_PAYLOAD_LENGTH;
        for (int i = sentinelStart; i < out.length; i++) {
            if (out[i] != 0) {
                throw new AssertionError("LIS2 DONE sentinel byte " + i + " nonzero");
            }
        }
        // The four bytes immediately before the sentinel must be the normal "DONE" tag.
        String tag = new String(out, sentinelStart - 4, 4, StandardCharsets.US_ASCII);
        assertEquals("DONE", tag, "LIS2 sentinel preceded by DONE");
    }

    private static void assertParse(String raw, String expectedKindName) {
        SyncService.MediaPath p = SyncService.MediaPath.parse(raw);
        // A null result fails this check before p.kind is read, so a NullPointerException never
        // hides the label.
        assertTrue(p != null, "parse non-null: " + raw);
        assertEquals(expectedKindName, p.kind.name(), "parse kind: " + raw);
    }

    private static void assertNull(String raw) {
        assertTrue(SyncService.MediaPath.parse(raw) == null, "parse null (outside media tree): " + raw);
    }

    private static void assertInvalid(String raw) {
        SyncService.MediaPath p = SyncService.MediaPath.parse(raw);
        // Both null and any kind other than INVALID fail here, which keeps outside-tree paths and
        // malformed in-tree paths distinct.
        assertTrue(p != null && p.kind == SyncService.MediaPath.Kind.INVALID, "parse INVALID: " + raw);
    }

    // ------------------------------------------------------------------
    // Little-endian u32/u64 helpers
    // ------------------------------------------------------------------

    private static void writeU32LE(OutputStream out, int value) throws IOException {
        // Low byte first: 0x12345678 is written as 78 56 34 12, and 1 as 01 00 00 00.
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
        out.write((value >>> 16) & 0xff);
        out.write((value >>> 24) & 0xff);
    }

    /**
     * Forward-only cursor over one reply; each read advances pos by its width. No read checks for
     * running past the end, so a short reply surfaces as an index exception rather than an
     * AssertionError.
     */
    private static final class WireReader {
        private final byte[] data;
        private int pos;

        WireReader(byte[] data) {
            this.data = data;
        }

        String ascii(int length) {
            String s = new String(data, pos, length, StandardCharsets.US_ASCII);
            pos += length;
            return s;
        }

        int u32() {
            int b0 = data[pos] & 0xff;
            int b1 = data[pos + 1] & 0xff;
            int b2 = data[pos + 2] & 0xff;
            int b3 = data[pos + 3] & 0xff;
            pos += 4;
            // Bytes 78 56 34 12 give 0x12345678; a set top bit yields a negative int, which the
            // int assertions compare consistently.
            return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }

        long u64() {
            long value = 0;
            for (int i = 0; i < 8; i++) {
                // The cast to long before the shift keeps shifts of 32 bits and more from wrapping
                // as they would on an int.
                value |= (long) (data[pos + i] & 0xff) << (i * 8);
            }
            pos += 8;
            return value;
        }

        byte[] bytes(int count) {
            byte[] out = new byte[count];
            System.arraycopy(data, pos, out, 0, count);
            pos += count;
            return out;
        }

        void skip(int count) {
            // Moves without a bounds check; an overshoot is caught later by assertExhausted,
            // because pos then differs from the length.
            pos += count;
        }

        void assertExhausted(String label) {
            // Requires the cursor to sit exactly at the end, so both leftover bytes and an overrun
            // fail.
            if (pos != data.length) {
                throw new AssertionError(label + " not exhausted: pos=" + pos + " len=" + data.length);
            }
        }
    }

    // ------------------------------------------------------------------
    // Plain assertions
    // ------------------------------------------------------------------

    private static void assertTrue(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
    }

    private static void assertEquals(Object expected, Object actual, String label) {
        // Calls expected.equals, so expected must not be null; every caller passes a literal or a
        // computed string here.
        if (!expected.equals(actual)) {
            throw new AssertionError(label + " expected=" + expected + " actual=" + actual);
        }
    }

    /**
     * The primitive overloads keep int and long comparisons exact, with no boxed Integer versus
     * Long equals mismatch.
     */
    private static void assertEquals(int expected, int actual, String label) {
        if (expected != actual) {
            throw new AssertionError(label + " expected=" + expected + " actual=" + actual);
        }
    }

    private static void assertEquals(long expected, long actual, String label) {
        if (expected != actual) {
            throw new AssertionError(label + " expected=" + expected + " actual=" + actual);
        }
    }

    private static void assertBytes(byte[] expected, byte[] actual, String label) {
        // The lengths are compared first, so the byte loop never indexes past the shorter array.
        if (expected.length != actual.length) {
            throw new AssertionError(label + " length expected=" + expected.length + " actual=" + actual.length);
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != actual[i]) {
                throw new AssertionError(label + " byte " + i + " differs");
            }
        }
    }
}
