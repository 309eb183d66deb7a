package app.dradenex;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import agent.admin.SyncProtocol;
import app.credentials.BundleCall;
import provider.ProviderClient;
import rpc.VoidL;
import app.task.CallbackHolder;
import app.task.NamedThreadFactory;
import com.mirotra.andfiles.helper.LogRedaction;

/**
 * Serves the browser-side file manager by delegating to the Andfiles
 * helper content provider ({@code com.mirotra.andfiles.helper.files}).
 *
 * <p>Helper RPCs are queued on a dedicated single worker thread; each
 * submitted request carries a 20 s deadline.
 *
 * <h3>Path validation</h3>
 *
 * Browser-supplied paths are treated as untrusted:
 * <ul>
 *   <li>Path must start with {@code /}, not contain a NUL byte and be at
 *       most 4096 UTF-8 bytes long.</li>
 *   <li>The segments {@code .} and {@code ..} are rejected.</li>
 *   <li>The path is resolved with {@link java.io.File#getCanonicalPath()}
 *       and must lie under the resolved sdcard root.</li>
 * </ul>
 */
public final class DradeNex {

  public static final DradeNex INSTANCE = new DradeNex();

  public static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(20L);

  /** Single worker with a bounded queue of 16; further requests are rejected. */
  public final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(
          1, 1, 0L, TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(16),
          new NamedThreadFactory(14),
          new ThreadPoolExecutor.AbortPolicy());

  public volatile String cachedRoot;

  /** Lowercased file extension → MIME type, used for list entries. */
  public static final String[][] MIME_TYPES = {
    // Raster images
    {"png",  "image/png"},
    {"jpg",  "image/jpeg"},
    {"jpeg", "image/jpeg"},
    {"gif",  "image/gif"},
    {"webp", "image/webp"},
    {"heic", "image/heic"},
    {"bmp",  "image/bmp"},
    // Vector + scalable
    {"svg",  "image/svg+xml"},
    // Video
    {"mp4",  "video/mp4"},
    {"mkv",  "video/x-matroska"},
    {"webm", "video/webm"},
    {"mov",  "video/quicktime"},
    {"3gp",  "video/3gpp"},
    // Audio
    {"mp3",  "audio/mpeg"},
    {"m4a",  "audio/mp4"},
    {"ogg",  "audio/ogg"},
    {"wav",  "audio/wav"},
    {"flac", "audio/flac"},
    // Other binary
    {"pdf",  "application/pdf"},
    {"zip",  "application/zip"},
    {"apk",  "application/vnd.android.package-archive"},
    // Text + markup
    {"txt",  "text/plain"},
    {"log",  "text/plain"},
    {"md",   "text/markdown"},
    {"json", "application/json"},
    {"xml",  "text/xml"},
    {"csv",  "text/csv"},
    {"html", "text/html"},
    {"htm",  "text/html"},
  };

  /** Sdcard root path: asked from the Helper once, falling back to the
   *  external storage directory, then cached. */
  public final String getRootPath() {
    String r = cachedRoot;
    if (r != null) return r;
    try {
      Bundle res =
          (Bundle)
              callHelper(
                  new BundleCall("ping", null, null, 7));
      r = res != null ? res.getString("sdcard", "") : "";
    } catch (Throwable t) {
      logError("fs-roots ping failed: " + describeError(t));
      r = "";
    }
    // An empty answer or a relative path from the Helper is not usable as a root, so the platform
    // directory is used instead.
    if (r == null || r.isEmpty() || !r.startsWith("/")) {
      try {
        r = Environment.getExternalStorageDirectory().getAbsolutePath();
      } catch (Throwable t) {
        logError("fs-roots external storage lookup failed: " + describeError(t));
        // Uid divided by 100000 gives the Android user id, e.g. uid 1010123 gives user 10 and
        // "/storage/emulated/10".
        r = "/storage/emulated/" + (android.os.Process.myUid() / 100000);
      }
    }
    // A benign race: two threads may both compute the root, but each writes a complete string to
    // the volatile field, and later calls use the cached value.
    cachedRoot = r;
    return r;
  }

  /** True iff {@code f} is the sdcard root, compared against the root's
   *  canonical path. Fail-safe to {@code true} on IOException so a
   *  failed canonicalisation doesn't lift the guard. */
  public final boolean isSdcardRoot(File f) {
    try {
      // Only f's raw path is compared, so f must already be canonical (as resolvePath returns it)
      // for this to match.
      return f.getPath().equals(new File(getRootPath()).getCanonicalPath());
    } catch (IOException e) {
      // Returning true keeps callers treating the file as the root, so an operation guarded
      // against the root stays blocked.
      return true;
    }
  }

  public final File resolvePath(String path) {
    if (path == null || path.isEmpty()) return null;
    if (!path.startsWith("/")) return null;
    // indexOf(0) looks for the NUL character, not the digit zero.
    if (path.indexOf(0) >= 0) return null;
    if (path.getBytes(StandardCharsets.UTF_8).length > 4096) return null;
    // The -1 limit keeps trailing empty segments, so a path ending in "/.." is still split into a
    // ".." segment and rejected.
    for (String seg : path.split("/", -1)) {
      if (".".equals(seg) || "..".equals(seg)) return null;
    }
    String root;
    String canon;
    try {
      root = new File(getRootPath()).getCanonicalPath();
      // Canonicalisation resolves symlinks, so a link inside the root that points outside it
      // yields a path that fails the prefix check below.
      canon = new File(path).getCanonicalPath();
    } catch (IOException e) {
      return null;
    }
    // The trailing "/" keeps a sibling such as "/storage/emulated/0x" from matching root
    // "/storage/emulated/0"; the root itself is accepted by the equals test.
    if (!canon.equals(root) && !canon.startsWith(root + "/")) return null;
    return new File(canon);
  }

  /** Validates a single entry name: not empty, not {@code .} or
   *  {@code ..}, no path separators or NUL, no surrounding whitespace,
   *  and at most {@code NAME_MAX=255} UTF-8 bytes. */
  public static boolean isValidName(String name) {
    if (name.isEmpty() || ".".equals(name) || "..".equals(name)) return false;
    if (name.indexOf('/') >= 0) return false;
    if (name.indexOf('\\') >= 0) return false;
    if (name.indexOf(0) >= 0) return false;
    if (!name.equals(name.trim())) return false;
    if (name.getBytes(StandardCharsets.UTF_8).length > 255) return false;
    return true;
  }

  /**
   * Queues {@code work} on the single worker thread with a deadline of
   * {@link #TIMEOUT_NANOS} from now. When the queue is full, the
   * {@code busyResponse} frame is sent back immediately instead.
   */
  public final void submit(TimedRequest req, StringTask work, StringSupplier2 busyResponse) {
    // The deadline is taken at submission, so time spent waiting in the queue counts against the
    // 20 s.
    long deadlineNanos = System.nanoTime() + TIMEOUT_NANOS;
    try {
      // With one thread and a queue of 16, at most 17 requests are held at once; the 18th is
      // rejected.
      // The body of the merged app/mirror/TaskRunnable kind 2, which is not in this build.
      executor.execute(() -> runTimed(deadlineNanos, req, busyResponse, work));
    } catch (RejectedExecutionException limit) {
      logError("fs worker queue full");
      // The busy frame is built and sent on the caller's thread, since the worker never sees this
      // request.
      String resultJson = busyResponse.get();
      // The caller gets an immediate answer rather than waiting on the 20 s deadline.
      req.session.sendFrame(4, 1, resultJson);
    }
  }

  /** Runs a Helper file op; returns {@code null} on success, else an error code. */
  public static String requestOk(String method, String path, Bundle extras) {
    Bundle res;
    try {
      res =
          (Bundle)
              callHelper(
                  new BundleCall(
                      method, path, extras, 7));
      // A null Bundle from the Helper is treated as an I/O failure, not as success.
      if (res == null) return "eio";
    } catch (SecurityException e) {
      return "eacces";
    } catch (Throwable t) {
      logError("fs " + method + " failed: " + describeError(t));
      return "eio";
    }
    String status = res.getString("status");
    if ("ok".equals(status)) return null;
    // Any status other than exactly "ok", including a missing one, maps to "eio".
    return "eio";
  }

  public static void cleanupStaging(File staging) {
    if (staging == null) return;
    Bundle b = new Bundle();
    b.putBoolean("recursive", true);
    String err = requestOk("delete", staging.getPath(), b);
    // A failed cleanup is only logged; the caller is not told.
    if (err != null) logError("send-to-session staging cleanup failed: " + err);
  }

  /** Returns the string param {@code key} when it is non-empty and at
   *  most 4096 UTF-8 bytes, else {@code null}. */
  public static String getStringParam(Map p, String key) {
    Object v = p.get(key);
    if (!(v instanceof String)) return null;
    String s = (String) v;
    if (s.isEmpty() || s.getBytes(StandardCharsets.UTF_8).length > 4096) return null;
    return s;
  }

  public static ArrayList getPathsParam(Map p) {
    Object v = p.get("paths");
    if (!(v instanceof java.util.List)) return null;
    java.util.List list = (java.util.List) v;
    // Empty lists and lists over 64 entries are rejected as a whole.
    if (list.isEmpty() || list.size() > 64) return null;
    ArrayList out = new ArrayList(list.size());
    for (Object item : list) {
      // One bad item rejects the whole list rather than being skipped.
      if (!(item instanceof String)) return null;
      String s = (String) item;
      if (s.isEmpty() || s.getBytes(StandardCharsets.UTF_8).length > 4096) return null;
      out.add(s);
    }
    return out;
  }

  /** Walks the tree under {@code root}; returns {@code "eacces"} when a
   *  symlink is found, {@code "eio"} on failure or after 100000 entries,
   *  else {@code null}. */
  public static String findSymlink(File root) {
    ArrayDeque stack = new ArrayDeque();
    stack.add(root);
    int budget = 100000;
    while (!stack.isEmpty()) {
      // The budget counts nodes taken off the stack, so a tree of more than 100000 entries fails
      // with "eio" even without any symlink.
      if (--budget < 0) return "eio";
      File node = (File) stack.poll();
      try {
        // The root itself is checked too, so a root that is a symlink gives "eacces".
        if (Files.isSymbolicLink(node.toPath())) return "eacces";
      } catch (Throwable t) {
        return "eio";
      }
      // listFiles returns null for plain files and unreadable directories; these are not descended
      // into.
      File[] kids = node.listFiles();
      if (kids != null) Collections.addAll(stack, kids);
    }
    return null;
  }

  /** Returns 1 when the Helper returns stat data, 0 when the file is
   *  missing, 2 when the probe fails. */
  public static int probeStat(File file) {
    try {
      // A parseable object means the file exists; an unparseable reply is counted as a probe
      // failure, not as missing.
      return SyncProtocol.parseJsonObject(queryHelper(file, "stat-json")) != null ? 1 : 2;
    } catch (FileNotFoundException e) {
      return 0;
    } catch (Throwable t) {
      logError("fs stat probe failed: " + describeError(t));
      return 2;
    }
  }

  public static Map fetchStat(File file) {
    try {
      return SyncProtocol.parseJsonObject(queryHelper(file, "stat-json"));
    } catch (Throwable t) {
      return null;
    }
  }

  // ---- JSON builders ----------------------------------------------------

  public static String listResultJson(String reqId, String path, String err) {
    return "{\"c\":\"fs-list-result\",\"reqId\":"
        + SyncProtocol.quoteJson(reqId)
        + ",\"path\":"
        + SyncProtocol.quoteJson(path)
        + ",\"entries\":[]"
        + ",\"err\":"
        + SyncProtocol.quoteJson(err) + "}";
  }

  public static String statResultJson(String reqId, String path, String err) {
    return "{\"c\":\"fs-stat-result\",\"reqId\":"
        + SyncProtocol.quoteJson(reqId)
        + ",\"path\":"
        + SyncProtocol.quoteJson(path)
        + ",\"err\":"
        + SyncProtocol.quoteJson(err) + "}";
  }

  public static void appendEntryJson(StringBuilder b, Map e) {
    String name = SyncProtocol.getStringOr(e, "name", "");
    boolean isDir = SyncProtocol.getBooleanOr(e, "isDirectory", false);
    // Directories always report size 0, and negative sizes are clamped to 0.
    long size = isDir ? 0L : Math.max(0L, SyncProtocol.getLongOr(e, "size", 0L));
    long mtimeSec = Math.max(0L, SyncProtocol.getLongOr(e, "modifiedAt", 0L));
    // The Helper gives seconds; the browser gets milliseconds, e.g. 1700000000 becomes
    // 1700000000000.
    long mtimeMs = mtimeSec * 1000L;
    b.append("{\"name\":");
    b.append(SyncProtocol.quoteJson(name));
    b.append(",\"isDir\":");
    b.append(isDir);
    b.append(",\"size\":");
    b.append(size);
    b.append(",\"mtime\":");
    b.append(mtimeMs);
    if (!isDir) {
      int dot = name.lastIndexOf('.');
      String mime = null;
      // A name ending in "." has no extension; a leading dot counts, so ".json" maps to
      // application/json.
      if (dot >= 0 && dot != name.length() - 1) {
        // Locale.US keeps lowercasing stable in every locale, e.g. "PNG" stays "png" even under a
        // Turkish locale.
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String[] pair : MIME_TYPES) {
          if (pair[0].equals(ext)) {
            mime = pair[1];
            break;
          }
        }
      }
      if (mime != null) {
        b.append(",\"mime\":");
        b.append(SyncProtocol.quoteJson(mime));
      }
    }
    b.append('}');
  }

  public static String opResultJson(String reqId, String op, String err, String path, boolean ok) {
    StringBuilder b = new StringBuilder();
    b.append("{\"c\":\"fs-op-result\",\"reqId\":");
    b.append(SyncProtocol.quoteJson(reqId));
    b.append(",\"op\":");
    b.append(SyncProtocol.quoteJson(op));
    b.append(",\"ok\":").append(ok);
    if (err != null) {
      b.append(",\"err\":");
      b.append(SyncProtocol.quoteJson(err));
    }
    if (path != null && !path.isEmpty()) {
      b.append(",\"path\":");
      b.append(SyncProtocol.quoteJson(path));
    }
    b.append('}');
    return b.toString();
  }

  /** Queries the Helper provider with {@code command} for {@code target};
   *  checked failures other than IOException are wrapped in one. */
  public static String queryHelper(File target, String command) throws IOException {
    Uri uri = buildHelperUri(target, command);
    try {
      return (String) callHelper(new CallbackHolder(uri, 28));
    } catch (IOException | RuntimeException t) {
      throw t;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** Build the {@code helper.files} content URI for {@code command}
   *  against {@code target}, passed as the {@code ?path=} query parameter. */
  public static Uri buildHelperUri(File target, String command) {
    return Uri.parse("content://com.mirotra.andfiles.helper.files/" + command)
        .buildUpon()
        .appendQueryParameter("path", target.getPath())
        .build();
  }

  public static Object callHelper(VoidL thunk) throws Exception {
    Context context = SyncProtocol.getShellContext();
    // Android user id of this process
    int userId = android.os.Process.myUid() / 100000;
    return new ProviderClient(context, userId).call("com.mirotra.andfiles.helper.files", thunk);
  }

  /** Returns {@code reqId} when it is a non-empty string of at most 64
   *  chars, else {@code null}. */
  public static String extractReqId(Map p) {
    Object v = p.get("reqId");
    if (!(v instanceof String)) return null;
    String s = (String) v;
    if (s.isEmpty()) return null;
    // The 64 limit counts UTF-16 chars, not bytes.
    return s.length() > 64 ? null : s;
  }

  public static void logError(String summary) { System.err.println("[DraveTix Web Gateway] " + summary); }

  /** Exception class name plus its redacted message, if any. */
  public static String describeError(Throwable t) {
    String msg = t.getMessage();
    if (msg == null || msg.isEmpty()) return t.getClass().getSimpleName();
    return t.getClass().getSimpleName() + ": " + LogRedaction.redactMessage(msg);
  }


  /** Runs {@code work} unless its deadline has passed; either way one result frame goes back. */
  static void runTimed(long dueAt, TimedRequest job, StringSupplier2 fallback, StringTask work) {
    WebControlSession conn = job.session;
    if (System.nanoTime() > dueAt) {
      conn.sendFrame(4, 1, fallback.get());
      return;
    }
    String out;
    try {
      out = work.run();
    } catch (Throwable ex) {
      logError("fs request failed: " + describeError(ex));
      out = fallback.get();
    }
    conn.sendFrame(4, 1, out);
  }

  /**
   * The file manager's commands of the control channel: fs-roots, fs-list, fs-stat, fs-rename,
   * fs-mkdir, fs-delete, fs-move, fs-download. False for another command; a command without a valid reqId or
   * with missing arguments gets an {@code einval} error.
   */
  public final boolean handle(WebControlSession session, String c, Map p) {
    String reqId = extractReqId(p);
    String path = getStringParam(p, "path");
    String name = getStringParam(p, "name");
    ArrayList paths = getPathsParam(p);
    String to = getStringParam(p, "to");
    TimedRequest req = new TimedRequest(session);
    boolean valid = reqId != null;
    switch (c) {
      case "fs-roots":
        if (valid) submit(req, new FsPathsTask(this, reqId, null, null, 3), () -> rootsResultJson(reqId, ""));
        break;
      case "fs-list": {
        String cursor = getStringParam(p, "cursor");
        valid &= path != null;
        if (valid) submit(req, new FsOperationTask(this, reqId, path, cursor == null ? "" : cursor, 0),
            () -> listResultJson(reqId, path, "eio"));
        break;
      }
      case "fs-stat":
        valid &= path != null;
        if (valid) submit(req, new FsPathsTask(this, reqId, null, path, 2), () -> statResultJson(reqId, path, "eio"));
        break;
      case "fs-rename":
      case "fs-mkdir": {
        boolean rename = c.equals("fs-rename");
        valid &= path != null && name != null;
        if (valid) submit(req, new FsOperationTask(this, reqId, path, name, rename ? 1 : 2),
            () -> opResultJson(reqId, rename ? "rename" : "mkdir", "eio", path, false));
        break;
      }
      case "fs-move":
        valid &= paths != null && to != null;
        if (valid) submit(req, new FsPathsTask(this, reqId, paths, to, 0), new FileOpSupplier(reqId, paths, 0));
        break;
      case "fs-download":
        valid &= path != null;
        if (valid) submit(req, new FsPathsTask(this, reqId, null, path, 4, session),
            () -> opResultJson(reqId, "download", "eio", path, false));
        break;
      case "fs-delete":
        valid &= paths != null;
        if (valid) submit(req, new FsPathsTask(this, reqId, paths, null, 1), new FileOpSupplier(reqId, paths, 1));
        break;
      default:
        return false;
    }
    if (!valid) {
      session.sendFrame(4, 1, "{\"c\":\"error\",\"error\":\"einval\",\"cmd\":" + SyncProtocol.quoteJson(c)
          + ",\"reqId\":" + SyncProtocol.quoteJson(reqId) + "}");
    }
    return true;
  }

  public static String rootsResultJson(String reqId, String sdcard) {
    return "{\"c\":\"fs-roots-result\",\"reqId\":" + SyncProtocol.quoteJson(reqId)
        + ",\"sdcard\":" + SyncProtocol.quoteJson(sdcard) + "}";
  }
}
