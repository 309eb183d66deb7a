/*
 * Serves a binary request/response file protocol over a pair of streams. handle reads a 4-byte
 * ASCII command id and a little-endian 32-bit length, routes the request, and writes framed
 * replies until QUIT or a stream error. Paths under the virtual media prefix are parsed by
 * MediaPath and answered from MediaStoreCollections snapshots as a read-only tree of collection
 * directories and files. Other paths go to the filesystem through File and Os.lstat. Uploads are
 * written to a sibling .tmp file and moved over the target only after DONE, once mode and mtime
 * have been applied. A failed request usually gets a FAIL reply and the session continues, except
 * when the input can no longer be split into frames.
 */
package com.mirotra.andfiles.helper.agent;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.mirotra.andfiles.helper.LogRedaction;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * adb sync-compatible file service. MediaStore collections appear as a small
 * read-only synthetic directory tree.
 */
public final class SyncService {

    /**
     * Upper bound that readUtf8 enforces on request path lengths. A larger length throws, which
     * ends the handle loop.
     */
    private static final int MAX_PATH_PAYLOAD_LENGTH = 64 * 1024;
    /**
     * Byte cap for names in synthetic DENT and DNT2 records, applied by clampUtf8Name.
     */
    private static final int MAX_SYNC_NAME_UTF8 = 4096;
    /**
     * POSIX mode bits for a directory with read and execute for everyone, used for the media root
     * and each collection.
     */
    private static final int MEDIA_DIR_MODE = 0040555;
    /**
     * POSIX mode bits for a regular file that is read-only for everyone, used for each media
     * entry.
     */
    private static final int MEDIA_FILE_MODE = 0100444;
    /**
     * Each RECV DATA frame carries at most this many bytes. It also caps the buffers in
     * copyExactly and skipFully.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private SyncService() {
    }

    /**
     * Every request is a 4-byte id followed by a u32 length. The length is read before the id is
     * checked, so QUIT must also send a length word, which is ignored. Any IOException, including
     * EOF, leaves the loop by propagating to the caller.
     */
    public static void handle(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String id = readCommand(in);
            // Rejects lengths with the top bit set. For example, 0x80000000 reads as a negative
            // int and throws.
            int pathLength = readNonNegativeU32LE(in);
            if ("QUIT".equals(id)) {
                return;
            }
            if ("STA2".equals(id)) {
                String path = readUtf8(in, pathLength);
                // A path under the media prefix routes to the synthetic handlers even when it is
                // malformed (parsed as INVALID), so it never reaches the filesystem.
                if (isMediaPath(path)) {
                    handleMediaStatV2(path, out);
                } else {
                    handleStatV2(path, out);
                }
            } else if ("LIS2".equals(id)) {
                String path = readUtf8(in, pathLength);
                if (isMediaPath(path)) {
                    handleMediaListV2(path, out);
                } else {
                    handleListV2(path, out);
                }
            } else if ("RECV".equals(id)) {
                String path = readUtf8(in, pathLength);
                if (isMediaPath(path)) {
                    handleMediaRecv(path, out);
                } else {
                    handleRecv(path, out);
                }
            } else if ("SEND".equals(id)) {
                // The SEND payload is a path and a decimal mode joined by a comma, split later by
                // handleSend.
                String pathMode = readUtf8(in, pathLength);
                if (isMediaSendSpec(pathMode)) {
                    // The client's DATA and DONE frames are consumed first so they are not misread
                    // as the next commands.
                    drainSendTransfer(in);
                    writeFail(out, "media collections are read-only");
                } else {
                    handleSend(pathMode, in, out);
                }
            } else if ("STAT".equals(id)) {
                String path = readUtf8(in, pathLength);
                if (isMediaPath(path)) {
                    handleMediaStatV1(path, out);
                } else {
                    handleStatV1(path, out);
                }
            } else if ("LIST".equals(id)) {
                String path = readUtf8(in, pathLength);
                if (isMediaPath(path)) {
                    handleMediaListV1(path, out);
                } else {
                    handleListV1(path, out);
                }
            } else {
                // The payload of an unknown command is skipped to keep the stream aligned, and the
                // session continues after the FAIL reply.
                skipFully(in, pathLength);
                writeFail(out, "unsupported sync command: " + id);
            }
        }
    }

    private static void handleStatV2(String path, OutputStream out) throws IOException {
        writeAscii(out, "STA2");
        try {
            // lstat reports a symbolic link itself rather than its target.
            StructStat s = Os.lstat(path);
            writeStatPayload(out, s);
        } catch (ErrnoException e) {
            // A failed lstat is still answered with STA2 and a full payload carrying the errno.
            writeEmptyStatPayload(out, e.errno);
        }
        out.flush();
    }

    /**
     * 68 = 4 error + 8 dev + 8 ino + 4 mode + 4 nlink + 4 uid + 4 gid + 8 size + 3 x 8 times. It
     * must equal the bytes written by writeStatPayload and writeSyntheticStatPayload.
     */
    private static final int STAT_V2_PAYLOAD_LENGTH = 68;
    /**
     * 72 = the 68-byte stat payload + a 4-byte name length. The LIS2 DONE terminator pads with
     * this many zeros.
     */
    private static final int DENT_V2_PAYLOAD_LENGTH = 72;

    private static void handleListV2(String path, OutputStream out) throws IOException {
        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory, and the reply is then
        // a FAIL with no entries.
        File[] children = dir.listFiles();
        if (children == null) {
            writeFail(out, "failed to list directory");
            return;
        }
        // Sorting by name gives a stable order between listings.
        Arrays.sort(children, Comparator.comparing(File::getName));
        // Dot entries come before the directory contents.
        writeDent(out, ".", new File(path));
        File parent = new File(path).getParentFile();
        // getParentFile is null for "/" or a bare name, so ".." then describes the directory
        // itself.
        writeDent(out, "..", parent != null ? parent : new File(path));
        for (File child : children) {
            writeDent(out, child.getName(), child);
        }
        writeAscii(out, "DONE");
        writeZeros(out, DENT_V2_PAYLOAD_LENGTH);
        out.flush();
    }

    private static void handleRecv(String path, OutputStream out) throws IOException {
        File file = new File(path);
        // Directories and missing paths both fail isFile and get FAIL.
        if (file.isFile()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            try (FileInputStream input = new FileInputStream(file)) {
                int n;
                // Each read becomes one DATA frame of n bytes. An empty file sends only DONE.
                while ((n = input.read(buffer)) != -1) {
                    writeAscii(out, "DATA");
                    writeU32LE(out, n);
                    out.write(buffer, 0, n);
                }
            }
            writeAscii(out, "DONE");
            // The DONE length field carries mtime in seconds, keeping the low 32 bits. For
            // example, 5,000,123 ms becomes 5000.
            writeU32LE(out, (int) ((file.lastModified() / 1000) & 0xffffffffL));
            out.flush();
        } else {
            writeFail(out, "not a file");
        }
    }

    private static void handleSend(String pathMode, InputStream in, OutputStream out) throws IOException {
        // lastIndexOf keeps commas inside the path. For example, "/sdcard/a,b.txt,33188" gives the
        // path "/sdcard/a,b.txt" and mode "33188".
        int comma = pathMode.lastIndexOf(',');
        // comma <= 0 means there is no comma or the path is empty. A comma at the end means the
        // mode is empty.
        if (comma <= 0 || comma == pathMode.length() - 1) {
            drainSendTransfer(in);
            writeFail(out, "bad SEND path");
            return;
        }
        File target = new File(pathMode.substring(0, comma));
        int mode;
        try {
            // The mode is parsed as decimal. For example, 33188 is octal 0100644, a regular file
            // with rw-r--r--.
            mode = Integer.parseInt(pathMode.substring(comma + 1));
        } catch (NumberFormatException e) {
            drainSendTransfer(in);
            writeFail(out, "bad SEND mode");
            return;
        }
        File parent = target.getParentFile();
        // isDirectory is checked again after a failed mkdirs, so a directory created concurrently
        // still counts as present.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            drainSendTransfer(in);
            writeFail(out, "failed to create parent directory");
            return;
        }

        // Data goes to the target path plus ".tmp", and the target stays untouched until the move.
        File temp = new File(target.getPath() + ".tmp");
        boolean keepTemp = false;
        // Track whether the temp file was opened and whether DONE has been read, so a failure
        // can tell if client frames are still pending.
        boolean opened = false;
        // pending stays true until DONE has been consumed. The catch block uses it to decide
        // whether client frames are still unread.
        boolean pending = true;
        // If the stream cannot be opened, opened stays false and the catch block drains the whole
        // transfer.
        try (FileOutputStream tempOut = new FileOutputStream(temp)) {
            opened = true;
            while (true) {
                String id = readCommand(in);
                // For DATA this word is the payload length. For DONE it is the mtime in seconds.
                int length = readU32LE(in);
                if ("DONE".equals(id)) {
                    pending = false;
                    // Flushes the written bytes to storage before the file is published by the
                    // move.
                    tempOut.getFD().sync();
                    // An empty upload never replaces an existing non-empty file. The throw happens
                    // after DONE, so the client gets FAIL and the session continues.
                    if (temp.length() == 0 && target.isFile() && target.length() > 0) {
                        throw new IOException("refusing to replace non-empty file with empty content");
                    }
                    // Read as unsigned, so 0xFFFFFFFF becomes 4294967295 seconds instead of -1.
                    long mtime = Integer.toUnsignedLong(length);
                    // Apply the requested mode before publishing the temporary file.
                    try {
                        Os.chmod(temp.getPath(), mode);
                    } catch (ErrnoException e) {
                        throw new IOException("chmod failed", e);
                    }
                    temp.setLastModified(mtime * 1000L);
                    // The move replaces the target in one step. A filesystem without atomic move
                    // support makes Files.move throw, which becomes a FAIL reply.
                    Files.move(
                            temp.toPath(),
                            target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    // Set after the move so the finally block does not try to delete the temp
                    // path.
                    keepTemp = true;
                    writeAscii(out, "OKAY");
                    writeU32LE(out, 0);
                    out.flush();
                    return;
                }
                // Any frame other than DATA or DONE aborts the transfer. Its payload is skipped
                // first; later frames cannot be realigned, so the failure below ends the session.
                if (!"DATA".equals(id)) {
                    skipFully(in, length);
                    throw new IOException("bad SEND chunk");
                }
                // A DATA chunk must be 0 to MAX_SEND_DATA_LENGTH bytes. A violation throws while
                // frames are still pending, which ends the session.
                ensureSendDataLength(length);
                copyExactly(in, tempOut, length);
            }
        } catch (IOException e) {
            // There are three outcomes: open failed (drain, then FAIL), failure after DONE (FAIL
            // and continue), or failure mid-transfer (FAIL, then rethrow).
            if (!opened) {
                // No frames were read yet, so they are consumed before replying.
                drainSendTransfer(in);
            }
            System.err.println("[DraveTix Device Agent] SEND failed: " + e.getClass().getSimpleName()
                    + ": " + LogRedaction.redactMessageWithKnownPaths(e.getMessage(), temp.getPath(), target.getPath()));
            writeFail(out, e.getMessage() != null
                    ? e.getMessage() : "SEND failed");
            if (opened && pending) {
                // The frame stream cannot be realigned mid-transfer, so the session ends.
                throw e;
            }
        } finally {
            // Removes the partial temp file on every path except a successful move.
            if (!keepTemp) {
                deleteQuietly(temp);
            }
        }
    }

    /**
     * The V1 record has three 32-bit fields, so size and mtime keep only their low 32 bits. A
     * failed lstat sends all zeros, and mode 0 marks the entry as missing.
     */
    private static void handleStatV1(String path, OutputStream out) throws IOException {
        writeAscii(out, "STAT");
        try {
            StructStat s = Os.lstat(path);
            writeU32LE(out, s.st_mode);
            writeU32LE(out, (int) s.st_size);
            writeU32LE(out, (int) s.st_mtime);
        } catch (ErrnoException e) {
            writeU32LE(out, 0);
            writeU32LE(out, 0);
            writeU32LE(out, 0);
        }
        out.flush();
    }

    private static void handleListV1(String path, OutputStream out) throws IOException {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children == null) {
            writeFail(out, "failed to list directory");
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        // Unlike LIS2, there are no dot entries, and children whose lstat fails are logged and
        // left out.
        for (File child : children) {
            try {
                StructStat s = Os.lstat(child.getPath());
                byte[] name = child.getName().getBytes(StandardCharsets.UTF_8);
                writeAscii(out, "DENT");
                writeU32LE(out, s.st_mode);
                writeU32LE(out, (int) s.st_size);
                writeU32LE(out, (int) s.st_mtime);
                // The name length and raw UTF-8 name are written here without clamping.
                writeU32LE(out, name.length);
                out.write(name);
            } catch (ErrnoException e) {
                System.err.println("[DraveTix Device Agent] LIST skip: " + LogRedaction.redactName(child.getName()) + " (errno=" + e.errno + " " + LogRedaction.redactMessage(e.getMessage()) + ")");
            }
        }
        writeAscii(out, "DONE");
        writeU32LE(out, 0);
        out.flush();
    }

    private static boolean isMediaPath(String path) {
        // True for every path under the media prefix, including malformed ones, because parse
        // returns null only for paths outside it.
        return MediaPath.parse(path) != null;
    }

    private static boolean isMediaSendSpec(String pathMode) {
        int comma = pathMode.lastIndexOf(',');
        // Text after the last comma is dropped as the mode. Without a comma (or with one at index
        // 0), the whole string is checked.
        String path = comma > 0 ? pathMode.substring(0, comma) : pathMode;
        return isMediaPath(path);
    }

    private static void handleMediaListV1(String path, OutputStream out) throws IOException {
        MediaPath media = MediaPath.parse(path);
        // INVALID and FILE paths get FAIL. ROOT lists each collection as a directory with size and
        // mtime 0, and COLLECTION lists one file entry per snapshot entry.
        if (media == null || media.kind == MediaPath.Kind.INVALID) {
            writeFail(out, "unsupported media path");
            return;
        }
        if (media.kind == MediaPath.Kind.FILE) {
            writeFail(out, "not a directory");
            return;
        }
        try {
            if (media.kind == MediaPath.Kind.ROOT) {
                for (MediaStoreCollections.Collection collection : MediaStoreCollections.Collection.values()) {
                    writeDentV1(out, collection.segment, MEDIA_DIR_MODE, 0, 0);
                }
            } else {
                for (MediaStoreCollections.MediaEntry entry : loadEntries(media.collection)) {
                    writeDentV1(out, entry.visibleName, MEDIA_FILE_MODE, entry.size, entry.dateModifiedSeconds);
                }
            }
        } catch (Exception e) {
            logMediaFailure("LIST", path, e);
            writeFail(out, "media query failed");
            return;
        }
        writeAscii(out, "DONE");
        writeU32LE(out, 0);
        out.flush();
    }

    private static void handleMediaListV2(String path, OutputStream out) throws IOException {
        // Follows handleMediaListV1, but writes DNT2 records and a zero-padded 72-byte DONE.
        MediaPath media = MediaPath.parse(path);
        if (media == null || media.kind == MediaPath.Kind.INVALID) {
            writeFail(out, "unsupported media path");
            return;
        }
        if (media.kind == MediaPath.Kind.FILE) {
            writeFail(out, "not a directory");
            return;
        }
        try {
            if (media.kind == MediaPath.Kind.ROOT) {
                for (MediaStoreCollections.Collection collection : MediaStoreCollections.Collection.values()) {
                    writeSyntheticDentV2(out, collection.segment, MEDIA_DIR_MODE, 0, 0);
                }
            } else {
                for (MediaStoreCollections.MediaEntry entry : loadEntries(media.collection)) {
                    writeSyntheticDentV2(out, entry.visibleName, MEDIA_FILE_MODE, entry.size, entry.dateModifiedSeconds);
                }
            }
        } catch (Exception e) {
            logMediaFailure("LIS2", path, e);
            writeFail(out, "media query failed");
            return;
        }
        writeAscii(out, "DONE");
        writeZeros(out, DENT_V2_PAYLOAD_LENGTH);
        out.flush();
    }

    private static void handleMediaStatV1(String path, OutputStream out) throws IOException {
        writeAscii(out, "STAT");
        MediaStatResult result = resolveMediaStat(path);
        // Not found gives three zero words, the same as a failed filesystem STAT.
        writeU32LE(out, result.found ? result.mode : 0);
        writeU32LE(out, result.found ? (int) result.size : 0);
        writeU32LE(out, result.found ? (int) result.mtime : 0);
        out.flush();
    }

    private static void handleMediaStatV2(String path, OutputStream out) throws IOException {
        writeAscii(out, "STA2");
        MediaStatResult result = resolveMediaStat(path);
        if (result.found) {
            writeSyntheticStatPayload(out, result.mode, result.size, result.mtime);
        } else {
            // Unresolved paths, including failed queries, report ENOENT in a zero-filled 68-byte
            // payload.
            writeEmptyStatPayload(out, OsConstants.ENOENT);
        }
        out.flush();
    }

    private static void handleMediaRecv(String path, OutputStream out) throws IOException {
        MediaPath media = MediaPath.parse(path);
        // Only a parsed FILE path may be received. ROOT, COLLECTION and INVALID get FAIL.
        if (media == null || media.kind != MediaPath.Kind.FILE) {
            writeFail(out, "not a file");
            return;
        }
        MediaStoreCollections.MediaEntry entry;
        try {
            entry = resolveMediaFile(media);
        } catch (Exception e) {
            logMediaFailure("RECV", path, e);
            writeFail(out, "media query failed");
            return;
        }
        if (entry == null) {
            writeFail(out, "not a file");
            return;
        }
        // entry.data is opened as a filesystem path and streamed with the same DATA framing as
        // handleRecv.
        File file = new File(entry.data);
        if (!file.isFile()) {
            writeFail(out, "not a file");
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream input = new FileInputStream(file)) {
            int n;
            while ((n = input.read(buffer)) != -1) {
                writeAscii(out, "DATA");
                writeU32LE(out, n);
                out.write(buffer, 0, n);
            }
        }
        writeAscii(out, "DONE");
        // DONE carries the entry's dateModifiedSeconds, keeping the low 32 bits.
        writeU32LE(out, (int) (entry.dateModifiedSeconds & 0xffffffffL));
        out.flush();
    }

    private static MediaStatResult resolveMediaStat(String path) {
        MediaPath media = MediaPath.parse(path);
        if (media == null || media.kind == MediaPath.Kind.INVALID) {
            return MediaStatResult.notFound();
        }
        // ROOT and COLLECTION resolve without a query. Only FILE looks up a snapshot, and query
        // errors are logged and reported as not found.
        if (media.kind == MediaPath.Kind.ROOT || media.kind == MediaPath.Kind.COLLECTION) {
            return MediaStatResult.found(MEDIA_DIR_MODE, 0, 0);
        }
        try {
            MediaStoreCollections.MediaEntry entry = resolveMediaFile(media);
            if (entry == null) {
                return MediaStatResult.notFound();
            }
            return MediaStatResult.found(MEDIA_FILE_MODE, entry.size, entry.dateModifiedSeconds);
        } catch (Exception e) {
            logMediaFailure("STAT", path, e);
            return MediaStatResult.notFound();
        }
    }

    private static List<MediaStoreCollections.MediaEntry> loadEntries(MediaStoreCollections.Collection collection)
            throws Exception {
        // Copies the snapshot's entries into a new list for iteration.
        return new ArrayList<>(MediaStoreCollections.snapshot(collection).entries);
    }

    private static MediaStoreCollections.MediaEntry resolveMediaFile(MediaPath media) throws Exception {
        // Returns null when no entry in the collection snapshot has that visible name.
        return MediaStoreCollections.snapshot(media.collection).byVisibleName.get(media.fileName);
    }

    private static void logMediaFailure(String operation, String path, Exception e) {
        // The path and exception message pass through LogRedaction before going to stderr.
        System.err.println("[DraveTix Device Agent][media] " + operation + " "
                + LogRedaction.redactPath(path) + " failed: " + e.getClass().getSimpleName()
                + ": " + LogRedaction.redactMessage(e.getMessage()));
    }

    private static void writeDentV1(OutputStream out, String name, int mode, long size,
            long mtimeSeconds) throws IOException {
        // Clamping keeps long names within MAX_SYNC_NAME_UTF8 bytes.
        byte[] nameBytes = clampUtf8Name(name);
        writeAscii(out, "DENT");
        writeU32LE(out, mode);
        // Size and mtime keep their low 32 bits in the V1 record.
        writeU32LE(out, (int) size);
        writeU32LE(out, (int) mtimeSeconds);
        writeU32LE(out, nameBytes.length);
        out.write(nameBytes);
    }

    private static void writeSyntheticDentV2(OutputStream out, String name, int mode,
            long size, long mtimeSeconds) throws IOException {
        byte[] nameBytes = clampUtf8Name(name);
        writeAscii(out, "DNT2");
        // The 68-byte stat payload, name length and name give the same layout as writeDent.
        writeSyntheticStatPayload(out, mode, size, mtimeSeconds);
        writeU32LE(out, nameBytes.length);
        out.write(nameBytes);
    }

    private static void writeSyntheticStatPayload(OutputStream out, int mode, long size,
            long mtimeSeconds) throws IOException {
        // dev, ino, uid and gid are zero and nlink is 1. The same mtime is sent as atime, mtime
        // and ctime.
        writeU32LE(out, 0); // no error
        writeU64LE(out, 0); // dev
        writeU64LE(out, 0); // ino
        writeU32LE(out, mode);
        writeU32LE(out, 1); // nlink
        writeU32LE(out, 0); // uid
        writeU32LE(out, 0); // gid
        writeU64LE(out, size);
        writeU64LE(out, mtimeSeconds);
        writeU64LE(out, mtimeSeconds);
        writeU64LE(out, mtimeSeconds);
    }

    private static byte[] clampUtf8Name(String s) {
        // Names of up to MAX_SYNC_NAME_UTF8 bytes are returned unchanged.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_SYNC_NAME_UTF8) {
            return bytes;
        }
        int end = MAX_SYNC_NAME_UTF8;
        // The loop steps back over continuation bytes (10xxxxxx) so the cut never splits a
        // character. For example, if byte 4095 starts a 2-byte character, end stops at 4095 and
        // that character is dropped.
        while (end > 0 && (bytes[end] & 0xc0) == 0x80) {
            end--;
        }
        return Arrays.copyOf(bytes, end);
    }

    /**
     * Consumes the rest of a client-side SEND transfer without writing anything;
     * the caller reports the failure once DONE has arrived.
     */
    private static void drainSendTransfer(InputStream in) throws IOException {
        // Reads frames until DONE. DATA is size-checked first, and every payload is skipped so the
        // next frame header is read at the right offset.
        while (true) {
            String id = readCommand(in);
            int length = readU32LE(in);
            if ("DONE".equals(id)) {
                return;
            }
            if ("DATA".equals(id)) {
                ensureSendDataLength(length);
            } else if (length < 0) {
                throw new IOException("negative payload length");
            }
            skipFully(in, length);
        }
    }

    /**
     * Upper bound for a single SEND DATA payload.
     */
    private static final int MAX_SEND_DATA_LENGTH = 256 * 1024;

    /**
     * Used by handleListV2. When lstat fails, the entry is still written with the errno payload,
     * so every child appears in the listing.
     */
    private static void writeDent(OutputStream out, String name, File file) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        writeAscii(out, "DNT2");
        try {
            StructStat s = Os.lstat(file.getPath());
            writeStatPayload(out, s);
            writeU32LE(out, nameBytes.length);
            out.write(nameBytes);
        } catch (ErrnoException e) {
            writeEmptyStatPayload(out, e.errno);
            writeU32LE(out, nameBytes.length);
            out.write(nameBytes);
        }
    }

    private static void writeStatPayload(OutputStream out, StructStat s) throws IOException {
        // The field order must match the 68-byte layout described at STAT_V2_PAYLOAD_LENGTH.
        writeU32LE(out, 0); // error
        writeU64LE(out, s.st_dev);
        writeU64LE(out, s.st_ino);
        writeU32LE(out, s.st_mode);
        writeU32LE(out, (int) s.st_nlink);
        writeU32LE(out, s.st_uid);
        writeU32LE(out, s.st_gid);
        writeU64LE(out, s.st_size);
        writeU64LE(out, s.st_atime);
        writeU64LE(out, s.st_mtime);
        writeU64LE(out, s.st_ctime);
    }

    private static void writeEmptyStatPayload(OutputStream out, int errno) throws IOException {
        // 4 errno bytes plus 64 zeros gives 68 bytes, the same size as a successful payload.
        writeU32LE(out, errno);
        // Error replies still carry the full fixed-size STAT_V2 payload.
        writeZeros(out, STAT_V2_PAYLOAD_LENGTH - Integer.BYTES);
    }

    private static String readCommand(InputStream in) throws IOException {
        // Reads exactly four bytes, so a short stream throws EOFException.
        byte[] b = new byte[4];
        readFully(in, b, 0, 4);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static String readUtf8(InputStream in, int len) throws IOException {
        // A negative length or one over 64 KiB throws. For example, 70000 ends the session.
        if (len < 0 || len > MAX_PATH_PAYLOAD_LENGTH) {
            throw new IOException("invalid sync path length: " + len);
        }
        byte[] b = new byte[len];
        readFully(in, b, 0, len);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void copyExactly(InputStream in, OutputStream out, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative payload length");
        }
        // The buffer size is between 1 and BUFFER_SIZE. For example, a 10-byte payload uses a
        // 10-byte buffer, and 0 uses a 1-byte buffer and never enters the loop.
        int bufferSize = Math.min(BUFFER_SIZE, Math.max(1, length));
        byte[] b = new byte[bufferSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(b, 0, Math.min(b.length, remaining));
            if (n == -1) {
                throw new EOFException("unexpected EOF");
            }
            out.write(b, 0, n);
            remaining -= n;
        }
    }

    /**
     * Reads and discards exactly length bytes, throwing EOFException if the stream ends first.
     */
    private static void skipFully(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative payload length");
        }
        int bufferSize = Math.min(BUFFER_SIZE, Math.max(1, length));
        byte[] b = new byte[bufferSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(b, 0, Math.min(b.length, remaining));
            if (n == -1) {
                throw new EOFException("unexpected EOF");
            }
            remaining -= n;
        }
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        // The loop is needed because read may return fewer bytes than requested.
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n == -1) {
                throw new EOFException("unexpected EOF");
            }
            total += n;
        }
    }

    private static int readU32LE(InputStream in) throws IOException {
        byte[] b = new byte[4];
        readFully(in, b, 0, 4);
        // Assembles little-endian bytes. For example, 01 00 00 80 becomes 0x80000001, a negative
        // int.
        return (b[0] & 0xff)
                | ((b[1] & 0xff) << 8)
                | ((b[2] & 0xff) << 16)
                | ((b[3] & 0xff) << 24);
    }

    private static int readNonNegativeU32LE(InputStream in) throws IOException {
        // Used for request lengths, where a top-bit-set value such as 0xFFFFFFFF (-1) must throw.
        int value = readU32LE(in);
        if (value < 0) {
            throw new IOException("negative payload length");
        }
        return value;
    }

    private static void ensureSendDataLength(int length) throws IOException {
        // Also rejects negative lengths, which come from u32 values of 2^31 or more.
        if (length < 0 || length > MAX_SEND_DATA_LENGTH) {
            throw new IOException("invalid SEND data length: " + length);
        }
    }

    private static void writeAscii(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeFail(OutputStream out, String message) throws IOException {
        // writeFail flushes itself, so callers may return right after it.
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        writeAscii(out, "FAIL");
        writeU32LE(out, payload.length);
        out.write(payload);
        out.flush();
    }

    private static void writeU32LE(OutputStream out, int value) throws IOException {
        // Writes the low byte first. For example, 0x12345678 is written as 78 56 34 12.
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
        out.write((value >>> 16) & 0xff);
        out.write((value >>> 24) & 0xff);
    }

    private static void writeU64LE(OutputStream out, long value) throws IOException {
        // Same little-endian order over eight bytes, used for 64-bit stat fields.
        out.write((int) (value & 0xff));
        out.write((int) ((value >>> 8) & 0xff));
        out.write((int) ((value >>> 16) & 0xff));
        out.write((int) ((value >>> 24) & 0xff));
        out.write((int) ((value >>> 32) & 0xff));
        out.write((int) ((value >>> 40) & 0xff));
        out.write((int) ((value >>> 48) & 0xff));
        out.write((int) ((value >>> 56) & 0xff));
    }

    private static void writeZeros(OutputStream out, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            out.write(0);
        }
    }

    private static void deleteQuietly(File file) {
        // Logs only if the file still exists after a failed delete, so a file removed concurrently
        // is not reported.
        if (file.exists() && !file.delete() && file.exists()) {
            System.err.println("[DraveTix Device Agent] failed to delete " + LogRedaction.redactPath(file.getPath()));
        }
    }

    /**
     * Result of parsing a path under the media prefix: its depth kind, the matching collection,
     * and the file name for FILE paths.
     */
    static final class MediaPath {
        enum Kind { ROOT, COLLECTION, FILE, INVALID }

        /**
         * Shared instance for malformed paths under the prefix. It has no collection or file name.
         */
        static final MediaPath INVALID = new MediaPath(Kind.INVALID, null, null);

        final Kind kind;
        final MediaStoreCollections.Collection collection;
        final String fileName;

        private MediaPath(Kind kind, MediaStoreCollections.Collection collection, String fileName) {
            this.kind = kind;
            this.collection = collection;
            this.fileName = fileName;
        }

        /**
         * Examples: "/andfiles-media-virtual" gives ROOT, "<prefix>/<segment>" gives COLLECTION,
         * and "<prefix>/<segment>/<name>" gives FILE. A trailing slash, extra depth, ".", "..",
         * empty or unknown segments give INVALID, and paths outside the prefix give null.
         */
        static MediaPath parse(String path) {
            if (path == null) {
                return null;
            }
            if (path.equals("/andfiles-media-virtual")
                    || path.equals("/andfiles-media-virtual/")) {
                return new MediaPath(Kind.ROOT, null, null);
            }
            if (!path.startsWith("/andfiles-media-virtual/")) {
                return null;
            }
            String rest = path.substring("/andfiles-media-virtual".length() + 1);
            if (rest.endsWith("/")) {
                return INVALID;
            }
            // The limit -1 keeps empty segments. For example, rest "/x" splits into "" and "x",
            // which is rejected below.
            String[] segments = rest.split("/", -1);
            if (segments.length < 1 || segments.length > 2) {
                return INVALID;
            }
            for (String segment : segments) {
                if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                    return INVALID;
                }
            }
            MediaStoreCollections.Collection collection =
                    MediaStoreCollections.Collection.bySegment(segments[0]);
            if (collection == null) {
                return INVALID;
            }
            if (segments.length == 1) {
                return new MediaPath(Kind.COLLECTION, collection, null);
            }
            return new MediaPath(Kind.FILE, collection, segments[1]);
        }
    }

    /**
     * Immutable outcome of resolveMediaStat. notFound sets every field to zero.
     */
    private static final class MediaStatResult {
        final boolean found;
        final int mode;
        final long size;
        final long mtime;

        private MediaStatResult(boolean found, int mode, long size, long mtime) {
            this.found = found;
            this.mode = mode;
            this.size = size;
            this.mtime = mtime;
        }

        static MediaStatResult found(int mode, long size, long mtime) {
            return new MediaStatResult(true, mode, size, mtime);
        }

        static MediaStatResult notFound() {
            return new MediaStatResult(false, 0, 0, 0);
        }
    }
}
