package app.dradenex;

import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import agent.admin.SyncProtocol;

/**
 * File operations of the web gateway on top of {@link FsOperationTask}'s: move of a list of paths
 * into a folder (0), delete of a list of paths (1), stat of one path (2), the sdcard root (3) and
 * download of one file (4: a copy, read through the provider, offered as a {@code /dl/} link of
 * the session; the copy goes when the link is used up or the session ends).
 * A list stops at its first failure, which the result names; {@link FileOpSupplier} gives the
 * failure result of modes 0 and 1 when the request cannot run.
 */
public final class FsPathsTask implements StringTask {
    public final DradeNex service;
    public final String reqId;
    public final List paths;
    /** the destination folder for a move, the path for a stat. */
    public final String arg;
    public final int mode;
    /** the session a download is offered to. */
    public final WebControlSession session;

    public FsPathsTask(DradeNex service, String reqId, List paths, String arg, int mode) {
        this(service, reqId, paths, arg, mode, null);
    }

    public FsPathsTask(DradeNex service, String reqId, List paths, String arg, int mode, WebControlSession session) {
        this.session = session;
        this.service = service;
        this.reqId = reqId;
        this.paths = paths;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public String run() {
        switch (mode) {
            case 0: { // fs-move: each source keeps its name in the destination folder
                File dir = service.resolvePath(arg);
                if (dir == null) return DradeNex.opResultJson(reqId, "move", "eacces", arg, false);
                Map dirStat = DradeNex.fetchStat(dir);
                if (dirStat == null) return DradeNex.opResultJson(reqId, "move", "enoent", arg, false);
                if (!SyncProtocol.getBooleanOr(dirStat, "isDirectory", false)) {
                    return DradeNex.opResultJson(reqId, "move", "enotdir", arg, false);
                }
                for (Object o : paths) {
                    String path = (String) o;
                    File source = service.resolvePath(path);
                    // The root itself is never moved.
                    if (source == null || service.isSdcardRoot(source)) {
                        return DradeNex.opResultJson(reqId, "move", "eacces", path, false);
                    }
                    File target = service.resolvePath(new File(dir, source.getName()).getPath());
                    if (target == null) return DradeNex.opResultJson(reqId, "move", "eacces", path, false);
                    // A folder cannot go into itself or below itself.
                    if (target.equals(source) || dir.getPath().startsWith(source.getPath() + "/")
                            || dir.equals(source)) {
                        return DradeNex.opResultJson(reqId, "move", "einval", path, false);
                    }
                    int probe = DradeNex.probeStat(source);
                    if (probe != 1) return DradeNex.opResultJson(reqId, "move", probe == 0 ? "enoent" : "eio", path, false);
                    if (DradeNex.fetchStat(target) != null) {
                        return DradeNex.opResultJson(reqId, "move", "eexist", target.getPath(), false);
                    }
                    Bundle args = new Bundle();
                    args.putString("to", target.getPath());
                    String error = DradeNex.requestOk("move", source.getPath(), args);
                    if (error != null) return DradeNex.opResultJson(reqId, "move", error, path, false);
                }
                return DradeNex.opResultJson(reqId, "move", null, dir.getPath(), true);
            }
            case 1: { // fs-delete: folders go with their contents, unless a symlink is inside
                for (Object o : paths) {
                    String path = (String) o;
                    File file = service.resolvePath(path);
                    if (file == null || service.isSdcardRoot(file)) {
                        return DradeNex.opResultJson(reqId, "delete", "eacces", path, false);
                    }
                    int probe = DradeNex.probeStat(file);
                    if (probe != 1) return DradeNex.opResultJson(reqId, "delete", probe == 0 ? "enoent" : "eio", path, false);
                    String error = DradeNex.findSymlink(file);
                    if (error == null) {
                        Bundle args = new Bundle();
                        args.putBoolean("recursive", true);
                        error = DradeNex.requestOk("delete", file.getPath(), args);
                    }
                    if (error != null) return DradeNex.opResultJson(reqId, "delete", error, path, false);
                }
                return DradeNex.opResultJson(reqId, "delete", null, (String) paths.get(0), true);
            }
            case 2: { // fs-stat
                File file = service.resolvePath(arg);
                if (file == null) return DradeNex.statResultJson(reqId, arg, "eacces");
                Map stat = DradeNex.fetchStat(file);
                if (stat == null) {
                    return DradeNex.statResultJson(reqId, arg, DradeNex.probeStat(file) == 0 ? "enoent" : "eio");
                }
                StringBuilder b = new StringBuilder("{\"c\":\"fs-stat-result\",\"reqId\":");
                b.append(SyncProtocol.quoteJson(reqId)).append(",\"path\":").append(SyncProtocol.quoteJson(arg));
                b.append(",\"entry\":");
                DradeNex.appendEntryJson(b, stat);
                return b.append('}').toString();
            }
            case 4: { // fs-download
                File file = service.resolvePath(arg);
                if (file == null) return DradeNex.opResultJson(reqId, "download", "eacces", arg, false);
                Map stat = DradeNex.fetchStat(file);
                if (stat == null) {
                    return DradeNex.opResultJson(reqId, "download", DradeNex.probeStat(file) == 0 ? "enoent" : "eio", arg, false);
                }
                if (SyncProtocol.getBooleanOr(stat, "isDirectory", false)) {
                    return DradeNex.opResultJson(reqId, "download", "eisdir", arg, false);
                }
                File dir = new File(session.gateway.dataDir, "dl");
                dir.mkdirs();
                File copy = new File(dir, "fs-" + System.nanoTime() + ".part");
                Uri uri = DradeNex.buildHelperUri(file, "file");
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                        (ParcelFileDescriptor) DradeNex.callHelper(provider -> provider.openFile(uri, "r")));
                        OutputStream out = new FileOutputStream(copy)) {
                    byte[] buf = new byte[262144];
                    for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
                } catch (Throwable t) {
                    copy.delete();
                    DradeNex.logError("fs-download failed: " + DradeNex.describeError(t));
                    return DradeNex.opResultJson(reqId, "download", t instanceof SecurityException ? "eacces" : "eio", arg, false);
                }
                if (!session.downloads.addFile(copy, file.getName(), "", true)) {
                    copy.delete();
                    return DradeNex.opResultJson(reqId, "download", "eio", arg, false);
                }
                return DradeNex.opResultJson(reqId, "download", null, arg, true);
            }
            default: // fs-roots
                return DradeNex.rootsResultJson(reqId, service.getRootPath());
        }
    }
}
