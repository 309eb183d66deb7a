package com.mirotra.andfiles.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's files for the device agent's web file manager ({@code app/dradenex/DradeNex}),
 * authority {@code com.mirotra.andfiles.helper.files}; the agent reaches it from the shell
 * process through {@code provider.ProviderClient}.
 * <ul>
 *   <li>query {@code content://…/list-json?path=P}: one row, column {@code json}, the array of P's
 *       entries {@code {name, isDirectory, size, modifiedAt}} (seconds); {@code stat-json}: the
 *       same object for P itself. No cursor when P does not exist (a file lists as empty).</li>
 *   <li>openFile {@code content://…/file?path=P}, read only: a download.</li>
 *   <li>call {@code ping} → {@code status, sdcard} (the root); {@code delete} (extra
 *       {@code recursive}), {@code move} (extra {@code to}), {@code mkdir} → {@code status} "ok"
 *       or "error" with {@code error}.</li>
 * </ul>
 * Paths must lie under the sdcard root (after symlinks are resolved). Callers: shell, root or
 * this app (the manifest guards queries with DUMP; call() is not guarded by the platform).
 */
public final class HelperFilesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mirotra.andfiles.helper.files";

    @Override
    public boolean onCreate() {
        return true;
    }

    private static void checkCaller() {
        int uid = Binder.getCallingUid();
        if (uid != 0 && uid != 2000 && uid != Process.myUid()) {
            throw new SecurityException("helper files are available only to the device agent");
        }
    }

    private static String root() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The canonical file for an absolute path under the root, else SecurityException. */
    private static File resolve(String path) {
        if (path == null || !path.startsWith("/") || path.indexOf(0) >= 0) {
            throw new SecurityException("bad path");
        }
        try {
            String root = new File(root()).getCanonicalPath();
            String canon = new File(path).getCanonicalPath();
            if (canon.equals(root) || canon.startsWith(root + "/")) return new File(canon);
        } catch (IOException e) {
            // refused below
        }
        throw new SecurityException("path outside the storage root");
    }

    private static JSONObject entry(File f) throws JSONException {
        boolean dir = f.isDirectory();
        return new JSONObject()
                .put("name", f.getName())
                .put("isDirectory", dir)
                .put("size", dir ? 0L : f.length())
                .put("modifiedAt", f.lastModified() / 1000L);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkCaller();
        String command = uri.getLastPathSegment();
        File file = resolve(uri.getQueryParameter("path"));
        if (!file.exists()) return null;
        String json;
        try {
            if ("list-json".equals(command)) {
                JSONArray entries = new JSONArray();
                File[] kids = file.listFiles();
                if (kids != null) {
                    for (File kid : kids) entries.put(entry(kid));
                }
                json = entries.toString();
            } else if ("stat-json".equals(command)) {
                json = entry(file).toString();
            } else {
                throw new IllegalArgumentException("unknown query " + command);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"json"}, 1);
        cursor.addRow(new Object[] {json});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        checkCaller();
        Bundle result = new Bundle();
        if ("ping".equals(method)) {
            result.putString("status", "ok");
            result.putString("sdcard", root());
            return result;
        }
        File file = resolve(arg);
        boolean ok;
        switch (method) {
            case "delete":
                // The root itself is never deleted.
                ok = file.exists() && !file.equals(resolve(root()))
                        && delete(file, extras != null && extras.getBoolean("recursive"));
                break;
            case "move": {
                File target = resolve(extras == null ? null : extras.getString("to"));
                ok = file.exists() && !target.exists() && file.renameTo(target);
                break;
            }
            case "mkdir":
                ok = file.mkdir();
                break;
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
        result.putString("status", ok ? "ok" : "error");
        if (!ok) result.putString("error", method + " failed");
        return result;
    }

    /** Deletes a file, or a folder with its contents when recursive; a symlink goes, not its target. */
    private static boolean delete(File file, boolean recursive) {
        if (recursive && file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] kids = file.listFiles();
            if (kids == null) return false;
            for (File kid : kids) {
                if (!delete(kid, true)) return false;
            }
        }
        return file.delete();
    }

    /** {@code content://…/file?path=P}: P opened for reading (downloads). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        checkCaller();
        if (!"r".equals(mode)) throw new SecurityException("read only");
        File file = resolve(uri.getQueryParameter("path"));
        if (!file.isFile()) throw new FileNotFoundException("not a file");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert is not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported");
    }
}
