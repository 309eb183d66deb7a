/*
 * Walks a file tree from one root and builds nested JSON arrays of name, size and sorted children.
 * While it walks, it prints running byte and file totals to standard output as JSON lines. The
 * constructor records the root's device and every mount point listed in /proc/self/mountinfo.
 * scanTree then skips symbolic links, entries on another device, mount points below the root, and
 * entries that are neither regular files nor directories. A directory's size is the sum of its
 * kept children's sizes.
 */
package app.mirror;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;

import dravetix.widget.SortComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileTreeScanner {
    public final File root;
    public final boolean rootIsStorage;
    public final long rootDevice;
    public final HashSet<String> skipMounts = new HashSet<>();
    public long totalBytes;
    public long fileCount;
    public long lastReportedCount;
    public long lastReportNanos = System.nanoTime();

    public FileTreeScanner(String rootPath) throws ErrnoException, IOException {
        // The path is made absolute and normalized so it compares equal to the paths that File
        // builds during the walk.
        root = Paths.get(rootPath).toAbsolutePath().normalize().toFile();
        StructStat rs = Os.lstat(root.getPath());
        // A symbolic link as the root throws, while links found deeper are only skipped.
        if (OsConstants.S_ISLNK(rs.st_mode))
            throw new IOException("Scan root is a symbolic link");
        rootDevice = rs.st_dev;
        // The whole path must match, so "/storage/emulated/0" qualifies but
        // "/storage/emulated/0/DCIM" does not.
        rootIsStorage = root.getPath().matches("/storage/emulated/[0-9]+");
        // Field 4 (zero-based) of a mountinfo line is the mount point. Its octal escapes for
        // space, tab, newline and backslash are undone so entries compare with File.getPath().
        // Backslash is replaced last, so "\134040" ends as "\040", not a space.
        for (String line : Files.readAllLines(Paths.get("/proc/self/mountinfo")))
            skipMounts.add(line.split(" ")[4].replace("\\040", " ")
                    .replace("\\011", "\t").replace("\\012", "\n")
                    .replace("\\134", "\\"));
    }

    public void reportProgress() throws JSONException {
        PrintStream out = System.out;
        // Prints one line such as {"p":123456,"f":42}, with bytes so far under p and files so far
        // under f.
        out.println(new JSONObject().put("p", totalBytes).put("f", fileCount));
        out.flush();
        lastReportNanos = System.nanoTime();
        lastReportedCount = fileCount;
    }

    public JSONArray scanTree(File file, boolean isRoot) throws
            ErrnoException, IOException, JSONException {
        StructStat s = Os.lstat(file.getPath());
        if (OsConstants.S_ISLNK(s.st_mode)) return null;
        // Checking st_dev keeps the walk on the root's filesystem.
        if (s.st_dev != rootDevice) return null;
        // Mount points below the scan root are skipped; the root itself
        // may be one.
        if (!isRoot && skipMounts.contains(file.getPath())) return null;
        // A file becomes [name, size] and a directory becomes [name, size, children].
        JSONArray r = new JSONArray().put(file.getName());
        if (OsConstants.S_ISDIR(s.st_mode)) {
            File[] kids = file.listFiles();
            // One unlistable directory aborts the whole scan instead of being skipped.
            if (kids == null) throw new IOException("Cannot list " + file);
            ArrayList<JSONArray> a = new ArrayList<>();
            long size = 0;
            for (File i : kids) {
                // Android/data, Android/obb and Android/media under an
                // emulated storage root are left out.
                if (rootIsStorage && file.equals(new File(root, "Android")) &&
                        (i.getName().equals("data") ||
                        i.getName().equals("obb") ||
                         i.getName().equals("media")))
                    continue;
                JSONArray t = scanTree(i, false);
                if (t == null) continue;
                a.add(t);
                // Index 1 of every child node is its size, which is whole-subtree bytes for
                // directories.
                size += t.getLong(1);
            }
            a.sort(new SortComparator(7));
            r.put(size).put(new JSONArray(a));
        } else if (OsConstants.S_ISREG(s.st_mode)) {
            totalBytes += s.st_size;
            ++fileCount;
            r.put((long) s.st_size);
        } else return null;
        // Progress is checked after each kept node and printed once 2000 more files have been
        // counted or 200 ms have passed since the last report.
        if (fileCount - lastReportedCount >= 2000 ||
                System.nanoTime() - lastReportNanos >= 200_000_000)
            reportProgress();
        return r;
    }
}
