package app.dradenex;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import agent.admin.SyncProtocol;

/**
 * File operations of the web gateway: directory listing, rename and mkdir, each returning its
 * JSON result frame.
 */
public final class FsOperationTask implements StringTask {
    /** directory listing (0), rename (1), or mkdir (any other mode). */
    public final int mode;
    public final String path;
    public final DradeNex service;
    /** cursor for a list task, the new name for rename/mkdir. */
    public final String arg;
    public final String reqId;

    public FsOperationTask(DradeNex service, String reqId, String path, String arg, int mode) {
        this.mode = mode;
        this.service = service;
        this.reqId = reqId;
        this.path = path;
        this.arg = arg;
    }

    @Override
    public String run() {
        switch (mode) {
            case 0: { // fs-list: at most 200 entries per page, nextCursor = next row index
                String path = this.path;
                File dir = service.resolvePath(path);
                String reqId = this.reqId;
                if (dir == null) {
                    return DradeNex.listResultJson(reqId, path, "eacces");
                }
                int start = 0;
                String rawStart = arg;
                // An empty cursor means the first page; a non-numeric or negative cursor is
                // rejected as einval.
                if (!rawStart.isEmpty()) {
                    int parsed;
                    try {
                        parsed = Integer.parseInt(rawStart);
                    } catch (NumberFormatException e) {
                        return DradeNex.listResultJson(reqId, path, "einval");
                    }
                    if (parsed < 0) {
                        return DradeNex.listResultJson(reqId, path, "einval");
                    }
                    start = parsed;
                }
                List all;
                try {
                    all = SyncProtocol.parseJsonArray(
                            DradeNex.queryHelper(dir, "list-json"));
                } catch (FileNotFoundException e) {
                    return DradeNex.listResultJson(reqId, path, "enoent");
                } catch (SecurityException e) {
                    return DradeNex.listResultJson(reqId, path, "eacces");
                } catch (Throwable t) {
                    DradeNex.logError("fs-list failed: " + DradeNex.describeError(t));
                    return DradeNex.listResultJson(reqId, path, "eio");
                }
                // An empty listing for a missing path or a regular file would look like an empty
                // directory, so the path is checked with a stat.
                if (all.isEmpty() && start == 0) {
                    // an empty first page is only valid for an existing directory
                    Map self = DradeNex.fetchStat(dir);
                    String error = "enoent";
                    if (self != null) {
                        boolean isDirectory = SyncProtocol.getBooleanOr(self, "isDirectory", false);
                        error = isDirectory ? null : "enotdir";
                    }
                    if (error != null) return DradeNex.listResultJson(reqId, path, error);
                }
                StringBuilder b = new StringBuilder(2048);
                b.append("{\"c\":\"");
                b.append("fs-list-result");
                b.append("\",\"reqId\":");
                b.append(SyncProtocol.quoteJson(reqId));
                b.append(",\"path\":");
                b.append(SyncProtocol.quoteJson(path));
                b.append(",\"entries\":[");

                // rows that are not maps or have no name are skipped; the cursor still
                // advances past them
                int emitted = 0;
                int cursor = start;
                int total = all.size();
                // Pages cover up to 200 named entries; for example, 450 valid rows from start 0
                // give cursors 200, then 400, then none.
                while (cursor < total && emitted < 200) {
                    Object rawRow = all.get(cursor);
                    cursor++;
                    if (!(rawRow instanceof Map)) continue;
                    Map row = (Map) rawRow;
                    String name = SyncProtocol.getStringOr(row, "name", "");
                    boolean notEmpty = !name.isEmpty();
                    if (!notEmpty) continue;
                    if (emitted > 0) b.append(',');
                    emitted++;
                    DradeNex.appendEntryJson(b, row);
                }
                b.append(']');
                // nextCursor is sent only when rows remain. It is a quoted string, and a page can
                // end up with fewer than 200 entries.
                boolean hasPage = cursor < total;
                if (hasPage) {
                    b.append(",\"nextCursor\":");
                    b.append(SyncProtocol.quoteJson(Integer.toString(cursor)));
                }
                b.append('}');
                return b.toString();
            }

            case 1: { // fs-rename: a helper move to a sibling path with the new name
                DradeNex service = this.service;
                String name = this.arg;
                // The name is checked before resolving, so a name with separators cannot leave the
                // parent directory.
                boolean unsafe = !DradeNex.isValidName(name);
                String reqId = this.reqId;
                String path = this.path;
                if (unsafe) {
                    return DradeNex.opResultJson(reqId, "rename", "einval", path, false);
                }
                File source = service.resolvePath(path);
                if (source == null) {
                    return DradeNex.opResultJson(reqId, "rename", "eacces", path, false);
                }
                File parent = source.getParentFile();
                if (parent == null) {
                    return DradeNex.opResultJson(reqId, "rename", "einval", path, false);
                }
                String destPath = new File(parent, name).getPath();
                // The destination is resolved separately, since the source being allowed does not
                // mean its sibling is.
                File destination = service.resolvePath(destPath);
                if (destination == null) {
                    return DradeNex.opResultJson(reqId, "rename", "eacces", path, false);
                }
                if (DradeNex.fetchStat(source) == null) {
                    return DradeNex.opResultJson(reqId, "rename", "enoent", path, false);
                }
                // The move is refused when the target exists, rather than overwriting it; the
                // check and the move are not atomic.
                if (DradeNex.fetchStat(destination) != null) {
                    return DradeNex.opResultJson(reqId, "rename", "eexist", destination.getPath(), false);
                }
                Bundle args = new Bundle();
                args.putString("to", destination.getPath());
                String moveError = DradeNex.requestOk("move", source.getPath(), args);
                // On success the reported path is the destination, and on failure it is the
                // source.
                return moveError == null
                        ? DradeNex.opResultJson(reqId, "rename", null, destination.getPath(), true)
                        : DradeNex.opResultJson(reqId, "rename", moveError, path, false);
            }

            default: { // fs-mkdir
                DradeNex service = this.service;
                String name = this.arg;
                boolean unsafe = !DradeNex.isValidName(name);
                String reqId = this.reqId;
                String path = this.path;
                if (unsafe) {
                    return DradeNex.opResultJson(reqId, "mkdir", "einval", path, false);
                }
                File parent = service.resolvePath(path);
                if (parent == null) {
                    return DradeNex.opResultJson(reqId, "mkdir", "eacces", path, false);
                }
                // The child path is resolved in its own right, so a rejected child gives eacces
                // even when the parent is allowed.
                File child = service.resolvePath(
                        new File(parent, name).getPath());
                if (child == null) {
                    return DradeNex.opResultJson(reqId, "mkdir", "eacces", path, false);
                }
                Map parentStat = DradeNex.fetchStat(parent);
                if (parentStat == null) {
                    return DradeNex.opResultJson(reqId, "mkdir", "enoent", path, false);
                }
                boolean parentIsDirectory = SyncProtocol.getBooleanOr(
                        parentStat, "isDirectory", false);
                if (!parentIsDirectory) {
                    return DradeNex.opResultJson(reqId, "mkdir", "enotdir", path, false);
                }
                if (DradeNex.fetchStat(child) != null) {
                    return DradeNex.opResultJson(reqId, "mkdir", "eexist", child.getPath(), false);
                }
                String mkdirError = DradeNex.requestOk("mkdir", child.getPath(), null);
                return mkdirError == null
                        ? DradeNex.opResultJson(reqId, "mkdir", null, child.getPath(), true)
                        : DradeNex.opResultJson(reqId, "mkdir", mkdirError, child.getPath(), false);
            }
        }
    }
}
