/*
 * Builds the JSON replies for app-list and app-icons requests by launching a child app_process
 * that runs LaunchableAppsMain and parsing the JSON array it prints. Requests run one at a time on
 * a single daemon worker thread with a queue of eight. A queue overflow, a malformed icon request
 * or an empty one is answered or refused on the caller's thread. Each successful app list is
 * cached for one user for 30 seconds in a volatile field that callers read and the worker writes.
 * Each load, including every child it spawns, shares one 10-second deadline. Any failure yields an
 * empty-array reply instead of an exception.
 */
package com.mirotra.andfiles.helper.agent.web;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import com.mirotra.andfiles.helper.UserContexts;
import com.mirotra.andfiles.helper.agent.AgentJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Asynchronously loads installed app metadata and icons by running
 * {@code LaunchableAppsMain} in a child {@code app_process}.
 */
public final class AppListService {

    /**
     * Largest number of items one icon request may hold; parseIconRequests rejects longer lists,
     * so requestAppIcons returns false for them.
     */
    private static final int MAX_ICON_ITEMS = 16;
    /**
     * Cap on the combined stdout and stderr bytes read from one child; drain records a failure
     * once the running total exceeds it.
     */
    private static final int MAX_OUTPUT_BYTES = 32 * 1024 * 1024;
    private static final long CACHE_NANOS = TimeUnit.SECONDS.toNanos(30);
    /**
     * Budget measured from the start of one load and shared by every child that load spawns, not
     * granted to each child separately.
     */
    public static final long REQUEST_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);
    private static final String LAUNCHABLE_APPS_MAIN =
            "com.mirotra.andfiles.helper.LaunchableAppsMain";
    private static final String CHILD_NICE_NAME =
            "com.mirotra.andfiles.helper:webdriver_apps";
    /**
     * Fallback replies used when a load fails, the queue rejects a task, or an icon request has no
     * items.
     */
    private static final String EMPTY_APPS = "{\"c\":\"app-list\",\"apps\":[]}";
    private static final String EMPTY_ICONS = "{\"c\":\"app-icons\",\"icons\":[]}";

    /**
     * Receives one complete JSON reply per accepted request, either on the caller's thread (cache
     * hit, empty items, rejection) or on the worker thread.
     */
    public interface ResultCallback {
        void onResult(String responseJson);
    }

    /**
     * With one thread and an eight-slot queue, at most one child runs at a time and eight tasks
     * wait; a further task is refused by AbortPolicy, which submit turns into the fallback reply.
     * The thread is a daemon, so it does not keep the process alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8),
            task -> {
                Thread thread = new Thread(task, "web-app-list");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds the list for only one user; a load for another user replaces it. Being volatile,
     * callers on other threads see a fully built instance.
     */
    private volatile CachedAppList cachedAppList;

    /**
     * The cache is checked on the caller's thread so a hit answers at once without queueing, and
     * the user id is captured now so the worker loads for the user current at request time.
     */
    public void requestAppList(ResultCallback callback) {
        int userId = UserContexts.currentUserId();
        CachedAppList cached = validCachedAppList(userId);
        if (cached != null) {
            callback.onResult(cached.responseJson);
            return;
        }
        submit(() -> callback.onResult(loadAppList(userId)), callback, EMPTY_APPS, "app-list");
    }

    /**
     * Returns false, without calling the callback, when the request is malformed; otherwise
     * returns true and the callback is called once.
     */
    public boolean requestAppIcons(Map<String, Object> request, ResultCallback callback) {
        List<IconRequest> items = parseIconRequests(request);
        if (items == null) {
            return false;
        }
        if (items.isEmpty()) {
            callback.onResult(EMPTY_ICONS);
            return true;
        }
        submit(() -> callback.onResult(loadAppIcons(items)), callback, EMPTY_ICONS, "app-icons");
        return true;
    }

    /**
     * Rejection is reported through the callback with the fallback reply, so a caller always gets
     * an answer even when the worker is saturated.
     */
    private void submit(Runnable task, ResultCallback callback, String fallback, String operation) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {
            log(operation + " worker queue full");
            callback.onResult(fallback);
        }
    }

    private String loadAppList(int userId) {
        // Checked again because several requests for the same user can be queued before the first
        // load fills the cache; later ones then reuse it.
        CachedAppList cached = validCachedAppList(userId);
        if (cached != null) {
            return cached.responseJson;
        }
        try {
            long deadline = System.nanoTime() + REQUEST_TIMEOUT_NANOS;
            List<String> command = new ArrayList<>();
            command.add("list");
            command.add(Integer.toString(userId));
            String apps = serializeApps(runJsonArray(command, deadline));
            String response = "{\"c\":\"app-list\",\"apps\":" + apps + "}";
            // Only a successful reply is cached; a failure returns EMPTY_APPS uncached, so the
            // next request tries the child again.
            cachedAppList = new CachedAppList(userId, response,
                    System.nanoTime() + CACHE_NANOS);
            return response;
        } catch (Throwable throwable) {
            log("app-list failed: " + describe(throwable));
            return EMPTY_APPS;
        }
    }

    /**
     * Runs one child per distinct user, in the order users first appear, then emits records in
     * request order. For items (a,0), (b,10), (c,0) the children get "icons 0 a c" and "icons 10
     * b". Requested packages with no returned record are left out, duplicate request items repeat
     * their record, and any failing child or invalid record turns the whole reply into
     * EMPTY_ICONS.
     */
    private String loadAppIcons(List<IconRequest> requests) {
        try {
            long deadline = System.nanoTime() + REQUEST_TIMEOUT_NANOS;
            LinkedHashMap<Integer, ArrayList<String>> byUser = new LinkedHashMap<>();
            for (IconRequest request : requests) {
                byUser.computeIfAbsent(request.userId, ignored -> new ArrayList<>())
                        .add(request.packageName);
            }
            // Keyed by the package and user the child reported, so a record reported under a
            // different user than requested never matches a request and is dropped.
            Map<IconKey, IconRecord> loaded = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<String>> user : byUser.entrySet()) {
                List<String> command = new ArrayList<>();
                command.add("icons");
                command.add(Integer.toString(user.getKey()));
                command.addAll(user.getValue());
                for (IconRecord record : parseIconRecords(runJsonArray(command, deadline))) {
                    loaded.put(new IconKey(record.packageName, record.userId), record);
                }
            }

            StringBuilder json = new StringBuilder("{\"c\":\"app-icons\",\"icons\":[");
            boolean first = true;
            for (IconRequest request : requests) {
                IconRecord record = loaded.get(new IconKey(request.packageName, request.userId));
                if (record == null) {
                    continue;
                }
                if (!first) {
                    json.append(',');
                }
                appendIconRecord(json, record);
                first = false;
            }
            json.append("]}");
            return json.toString();
        } catch (Throwable throwable) {
            log("app-icons failed: " + describe(throwable));
            return EMPTY_ICONS;
        }
    }

    /**
     * Returns the cached list only when it belongs to this user and has not reached its expiry
     * time, else null.
     */
    private CachedAppList validCachedAppList(int userId) {
        CachedAppList cached = cachedAppList;
        return cached != null
                && cached.userId == userId
                && System.nanoTime() < cached.expiresAtNanos ? cached : null;
    }

    /**
     * Returns null if any part is malformed, rejecting the whole request rather than skipping the
     * bad item. Each item needs a non-empty packageName of at most 255 chars and an integral
     * userId from 0 to 999,999. For example, 10.0 is accepted as 10, while 10.5 or -1 rejects the
     * request.
     */
    private static List<IconRequest> parseIconRequests(Map<String, Object> request) {
        Object itemsValue = request.get("items");
        if (!(itemsValue instanceof List<?>)) {
            return null;
        }
        List<?> source = (List<?>) itemsValue;
        if (source.size() > MAX_ICON_ITEMS) {
            return null;
        }
        ArrayList<IconRequest> output = new ArrayList<>(source.size());
        for (Object value : source) {
            if (!(value instanceof Map<?, ?>)) {
                return null;
            }
            Map<?, ?> item = (Map<?, ?>) value;
            Object packageValue = item.get("packageName");
            Object userValue = item.get("userId");
            if (!(packageValue instanceof String) || !(userValue instanceof Number)) {
                return null;
            }
            String packageName = (String) packageValue;
            long userId;
            try {
                userId = exactLong((Number) userValue, "userId");
            } catch (IOException exception) {
                return null;
            }
            if (packageName.isEmpty() || packageName.length() > 255
                    || userId < 0 || userId > 999_999) {
                return null;
            }
            // The 0 to 999,999 range checked above makes this int cast lossless.
            output.add(new IconRequest(packageName, (int) userId));
        }
        return output;
    }

    private static List<Object> runJsonArray(List<String> arguments, long deadline)
            throws IOException {
        return AgentJson.parseArray(runChild(arguments, deadline));
    }

    /**
     * Fails at once if the deadline has already passed, so a second child in the same load never
     * starts after the budget is spent. The output is returned only for exit code 0; a timeout,
     * interrupt, oversized output or non-zero exit throws IOException.
     */
    public static String runChild(List<String> arguments, long deadline) throws IOException {
        if (deadline - System.nanoTime() <= 0) {
            throw new IOException("request timed out");
        }
        ArrayList<String> command = new ArrayList<>();
        command.add("/system/bin/app_process");
        command.add("/");
        command.add("--nice-name=" + CHILD_NICE_NAME);
        command.add(LAUNCHABLE_APPS_MAIN);
        command.addAll(arguments);

        ProcessBuilder builder = new ProcessBuilder(command);
        // app_process finds the start class through the CLASSPATH environment variable, which is
        // why it is set here instead of on the command line.
        builder.environment().put("CLASSPATH", WebAppProcessClasspath.resolve());
        // Merging stderr into stdout lets one reader drain both, and it puts any error text into
        // the result used by the exit-code message below.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Resolved right after start so both the timeout and the interrupt paths can send SIGKILL
        // directly.
        int childPid = resolvePid(process);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AtomicReference<IOException> readFailure = new AtomicReference<>();
        // Output is read on a separate thread so waitFor can enforce the timeout while the child
        // keeps writing; reading here after waitFor could stall a child whose output fills the
        // pipe.
        Thread reader = new Thread(() ->
                drain(process.getInputStream(), output, readFailure), "web-app-list-output");
        reader.setDaemon(true);
        reader.start();
        String result;
        try {
            long waitNanos = deadline - System.nanoTime();
            if (waitNanos <= 0
                    || !process.waitFor(waitNanos, TimeUnit.NANOSECONDS)) {
                // On timeout the child is killed and given up to one more second to exit before
                // the error is raised.
                killChild(process, childPid);
                waitForExit(process);
                throw new IOException("child timed out");
            }
            // The child has exited, but the reader may still be copying buffered output, so it
            // must finish before output or readFailure are read.
            joinReader(reader, process);
            IOException failure = readFailure.get();
            if (failure != null) {
                throw failure;
            }
            result = new String(output.toByteArray(), StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                // The message carries the child's merged output, flattened to one line of at most
                // 256 chars.
                throw new IOException("child exited " + process.exitValue() + ": "
                        + abbreviate(result));
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored for the worker thread's owner, and the child is
            // killed so it does not outlive the request.
            Thread.currentThread().interrupt();
            killChild(process, childPid);
            throw new IOException("child interrupted", exception);
        } finally {
            // Runs on every path, including timeout and interrupt, so the child's pipe handles are
            // released.
            closeQuietly(process.getInputStream());
            closeQuietly(process.getOutputStream());
            closeQuietly(process.getErrorStream());
        }
        return result;
    }

    /**
     * The total is checked before writing, so output never grows past the cap. With full 16 KiB
     * reads, 2048 reads fill exactly 32 MiB and the next read of any size fails. compareAndSet
     * keeps only the first failure.
     */
    private static void drain(InputStream input, ByteArrayOutputStream output,
            AtomicReference<IOException> failure) {
        byte[] buffer = new byte[16_384];
        int total = 0;
        try {
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                total += read;
                if (total > MAX_OUTPUT_BYTES) {
                    throw new IOException("child output too large");
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            failure.compareAndSet(null, exception);
        }
    }

    /**
     * These waits are not counted against the request deadline, so a call can run up to 2.25 s
     * past it. If the reader is still blocked after 2 s, closing the input stream is meant to end
     * its read before the final 250 ms wait.
     */
    private static void joinReader(Thread reader, Process process)
            throws IOException, InterruptedException {
        reader.join(2_000);
        if (reader.isAlive()) {
            closeQuietly(process.getInputStream());
            reader.join(250);
            if (reader.isAlive()) {
                throw new IOException("child output drain timed out");
            }
        }
    }

    /**
     * Sends SIGKILL by pid when one is known and falls back to destroyForcibly when the pid is
     * unknown (-1) or Os.kill fails.
     */
    private static void killChild(Process process, int childPid) {
        if (childPid > 0) {
            try {
                Os.kill(childPid, OsConstants.SIGKILL);
                return;
            } catch (ErrnoException ignored) {
                // Process.destroyForcibly() remains the portable fallback below.
            }
        }
        process.destroyForcibly();
    }

    /**
     * Bounded to one second. An interrupt restores the flag and returns, so the timeout error is
     * still thrown by the caller.
     */
    private static void waitForExit(Process process) {
        try {
            process.waitFor(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * First calls a public pid() method reflectively, so the lookup works whether or not the
     * runtime's Process type declares it. Then it reads a declared "pid" field, walking up the
     * superclasses. The result is -1 when nothing yields a positive int-sized value, which tells
     * killChild to use its fallback.
     */
    private static int resolvePid(Process process) {
        try {
            Object value = process.getClass().getMethod("pid").invoke(process);
            if (value instanceof Number) {
                long pid = ((Number) value).longValue();
                return pid > 0 && pid <= Integer.MAX_VALUE ? (int) pid : -1;
            }
        } catch (Exception ignored) {
            // Fall back to the private "pid" field below.
        }
        for (Class<?> type = process.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("pid");
                field.setAccessible(true);
                Object value = field.get(process);
                if (value instanceof Number) {
                    int pid = ((Number) value).intValue();
                    return pid > 0 ? pid : -1;
                }
            } catch (Exception ignored) {
                // Continue with the superclass.
            }
        }
        return -1;
    }

    /**
     * Rebuilds each app with a fixed set and order of fields, dropping any other keys the child
     * printed. One item with a missing or mistyped field fails the whole list.
     */
    private static String serializeApps(List<Object> values) throws IOException {
        StringBuilder output = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            Map<String, Object> item = requireObject(values.get(i), "app");
            String packageName = requireString(item, "packageName");
            String displayName = requireString(item, "displayName");
            long userId = requireLong(item, "userId");
            boolean systemApp = requireBoolean(item, "isSystemApp");
            long appCategory = requireLong(item, "appCategory");
            if (i > 0) {
                output.append(',');
            }
            output.append("{\"packageName\":").append(AgentJson.quote(packageName))
                    .append(",\"displayName\":").append(AgentJson.quote(displayName))
                    .append(",\"userId\":").append(userId)
                    .append(",\"isSystemApp\":").append(systemApp)
                    .append(",\"appCategory\":").append(appCategory)
                    .append(",\"game\":").append(appCategory == 0L)
                    .append('}');
        }
        return output.append(']').toString();
    }

    /**
     * The whole batch is invalid if any record is malformed, has an out-of-range userId, or
     * carries data that does not start with the PNG signature.
     */
    private static List<IconRecord> parseIconRecords(List<Object> values) throws IOException {
        ArrayList<IconRecord> output = new ArrayList<>(values.size());
        for (Object value : values) {
            Map<String, Object> item = requireObject(value, "icon");
            String packageName = requireString(item, "packageName");
            long userId = requireLong(item, "userId");
            String pngBase64 = requireString(item, "pngBase64");
            if (userId < 0 || userId > 999_999 || !isPng(pngBase64)) {
                throw new IOException("invalid icon record");
            }
            output.add(new IconRecord(packageName, (int) userId, pngBase64));
        }
        return output;
    }

    private static void appendIconRecord(StringBuilder output, IconRecord record) {
        output.append("{\"packageName\":").append(AgentJson.quote(record.packageName))
                .append(",\"userId\":").append(record.userId)
                .append(",\"pngBase64\":").append(AgentJson.quote(record.pngBase64))
                .append('}');
    }

    /**
     * Decodes the full string only to inspect the first 8 bytes against the standard PNG file
     * signature. Base64.decode throws IllegalArgumentException on bad input, which is reported as
     * false.
     */
    private static boolean isPng(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return bytes.length >= 8
                    && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                    && bytes[3] == 'G' && bytes[4] == '\r' && bytes[5] == '\n'
                    && bytes[6] == 0x1a && bytes[7] == '\n';
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static Map<String, Object> requireObject(Object value, String label)
            throws IOException {
        if (!(value instanceof Map<?, ?>)) {
            throw new IOException(label + " is not an object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) value;
        return object;
    }

    private static String requireString(Map<String, Object> object, String key)
            throws IOException {
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new IOException(key + " is not a string");
        }
        return (String) value;
    }

    private static long requireLong(Map<String, Object> object, String key) throws IOException {
        Object value = object.get(key);
        if (!(value instanceof Number)) {
            throw new IOException(key + " is not a number");
        }
        return exactLong((Number) value, key);
    }

    /**
     * Accepts any Number whose double value equals its long value, so 3.0 gives 3, while 3.5 (long
     * 3) is rejected. 1e20 is rejected too, because its long value clamps to Long.MAX_VALUE, which
     * differs as a double. NaN is rejected explicitly.
     */
    private static long exactLong(Number value, String key) throws IOException {
        long result = value.longValue();
        if (Double.isNaN(value.doubleValue()) || value.doubleValue() != (double) result) {
            throw new IOException(key + " is not an integer");
        }
        return result;
    }

    private static boolean requireBoolean(Map<String, Object> object, String key)
            throws IOException {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) {
            throw new IOException(key + " is not a boolean");
        }
        return (Boolean) value;
    }

    /**
     * Turns line breaks into spaces and keeps at most 256 chars, so child output fits on one log
     * line.
     */
    private static String abbreviate(String value) {
        String single = value.replace('\n', ' ').replace('\r', ' ');
        return single.length() > 256 ? single.substring(0, 256) : single;
    }

    /**
     * Gives the simple class name, followed by ": message" only when the message is non-empty.
     */
    public static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /**
     * Accepts null and swallows close failures, so cleanup in finally blocks cannot hide the
     * original exception or result.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes to stderr with a fixed prefix.
     */
    public static void log(String message) {
        System.err.println("[DraveTix Web Gateway] " + message);
    }

    /**
     * An icon request item already checked by parseIconRequests, with userId in range.
     */
    private static final class IconRequest {
        final String packageName;
        final int userId;

        IconRequest(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }
    }

    /**
     * expiresAtNanos is an absolute System.nanoTime value, 30 seconds after the load finished.
     */
    private static final class CachedAppList {
        final int userId;
        final String responseJson;
        final long expiresAtNanos;

        CachedAppList(int userId, String responseJson, long expiresAtNanos) {
            this.userId = userId;
            this.responseJson = responseJson;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    /**
     * A validated child record whose pngBase64 begins with the PNG signature.
     */
    private static final class IconRecord {
        final String packageName;
        final int userId;
        final String pngBase64;

        IconRecord(String packageName, int userId, String pngBase64) {
            this.packageName = packageName;
            this.userId = userId;
            this.pngBase64 = pngBase64;
        }
    }

    /**
     * Map key matching a request to a child record; two keys are equal only when both package name
     * and user id match.
     */
    private static final class IconKey {
        final String packageName;
        final int userId;

        IconKey(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IconKey)) {
                return false;
            }
            IconKey key = (IconKey) other;
            return userId == key.userId && packageName.equals(key.packageName);
        }

        @Override
        public int hashCode() {
            return packageName.hashCode() * 31 + userId;
        }
    }
}
