package com.mirotra.andfiles.helper.agent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import agent.admin.SyncProtocol;

import com.mirotra.andfiles.content.SystemExternalContentProviderCompat;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MediaStore collections as flat, read-only listings for the sync service's virtual tree
 * /andfiles-media-virtual/&lt;collection&gt;/&lt;name&gt;.
 *
 * <p>Rows are read from the media provider as the shell user (the agent has no Context of its
 * own). Each row is shown under its display name; display names that collide ignoring case and
 * Unicode normalisation are all shown as "name~id.ext", so every visible name maps back to exactly
 * one MediaStore id. Names are recomputed from the current rows on every query.</p>
 */
public final class MediaStoreCollections {

    enum Collection {
        IMAGES("images", "content://media/external/images/media"),
        VIDEOS("videos", "content://media/external/video/media"),
        AUDIO("audio", "content://media/external/audio/media");

        final String segment;
        final String uri;

        Collection(String segment, String uri) {
            this.segment = segment;
            this.uri = uri;
        }

        /** The collection named by a path segment, compared exactly; null for any other name. */
        static Collection bySegment(String segment) {
            for (Collection collection : values()) {
                if (collection.segment.equals(segment)) {
                    return collection;
                }
            }
            return null;
        }
    }

    /** One MediaStore row as read: display name as stored, mtime in seconds, _data path. */
    static final class RawRow {
        final long id;
        final String displayName;
        final long size;
        final long mtimeSec;
        final String data;

        RawRow(long id, String displayName, long size, long mtimeSec, String data) {
            this.id = id;
            this.displayName = displayName;
            this.size = size;
            this.mtimeSec = mtimeSec;
            this.data = data;
        }
    }

    static final class MediaEntry {
        final long id;
        final String visibleName;
        final long size;
        final long dateModifiedSeconds;
        final String data;

        MediaEntry(long id, String visibleName, long size, long dateModifiedSeconds, String data) {
            this.id = id;
            this.visibleName = visibleName;
            this.size = size;
            this.dateModifiedSeconds = dateModifiedSeconds;
            this.data = data;
        }
    }

    static final class Snapshot {
        /** Entries in row order. */
        final List<MediaEntry> entries;
        /** Exact visible name to entry. */
        final Map<String, MediaEntry> byVisibleName;

        Snapshot(List<MediaEntry> entries, Map<String, MediaEntry> byVisibleName) {
            this.entries = Collections.unmodifiableList(entries);
            this.byVisibleName = Collections.unmodifiableMap(byVisibleName);
        }
    }

    /** The sync wire carries names of at most this many UTF-8 bytes (SyncService clamps longer ones). */
    private static final int MAX_NAME_UTF8 = 4096;
    /** Rows read per collection; the rest are left out, with a log line. */
    private static final int MAX_ROWS = 10000;
    /**
     * A snapshot serves the requests of one transfer (a LIST and the STAT/RECV of its entries)
     * without one provider query per request.
     */
    private static final long SNAPSHOT_TTL_MS = 5000L;
    private static final String[] PROJECTION = {"_id", "_display_name", "_size", "date_modified", "_data"};
    private static final Snapshot EMPTY = new Snapshot(new ArrayList<>(), new HashMap<>());

    private static final Object LOCK = new Object();
    private static final Map<Collection, Snapshot> cached = new EnumMap<>(Collection.class);
    private static final Map<Collection, Long> cachedUntil = new EnumMap<>(Collection.class);
    /** When set, snapshot() answers from this map only and never queries the provider. */
    private static Map<Collection, Snapshot> testSnapshots;

    private MediaStoreCollections() {
    }

    /** Replaces the provider with fixed snapshots (null restores the provider); clears the cache. */
    static void setTestSnapshots(Map<Collection, Snapshot> snapshots) {
        synchronized (LOCK) {
            testSnapshots = snapshots == null ? null : new EnumMap<>(snapshots);
            cached.clear();
            cachedUntil.clear();
        }
    }

    static Snapshot snapshot(Collection collection) throws Exception {
        synchronized (LOCK) {
            if (testSnapshots != null) {
                Snapshot snapshot = testSnapshots.get(collection);
                return snapshot != null ? snapshot : EMPTY;
            }
            Long until = cachedUntil.get(collection);
            if (until != null && SystemClock.elapsedRealtime() < until) {
                return cached.get(collection);
            }
        }
        Snapshot snapshot = buildSnapshot(query(collection));
        synchronized (LOCK) {
            if (testSnapshots == null) {
                cached.put(collection, snapshot);
                cachedUntil.put(collection, SystemClock.elapsedRealtime() + SNAPSHOT_TTL_MS);
            }
        }
        return snapshot;
    }

    /**
     * Rows whose display name is null, empty, ".", "..", contains '/', or is longer than the wire
     * allows are left out. A name that collides (ignoring case and NFC/NFD form) with another row's
     * gets "~id" before its extension, keeping its own spelling; a raw name that already looks
     * suffixed is taken as it is.
     */
    static Snapshot buildSnapshot(List<RawRow> rows) {
        List<RawRow> valid = new ArrayList<>();
        Map<String, Integer> foldedCounts = new HashMap<>();
        for (RawRow row : rows) {
            String name = row.displayName;
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || utf8Length(name) > MAX_NAME_UTF8) {
                continue;
            }
            valid.add(row);
            foldedCounts.merge(fold(name), 1, Integer::sum);
        }
        // Unique raw names are claimed first, so a suffixed name never takes the place of a real one.
        Set<String> taken = new HashSet<>();
        for (RawRow row : valid) {
            if (foldedCounts.get(fold(row.displayName)) == 1) {
                taken.add(fold(row.displayName));
            }
        }
        List<MediaEntry> entries = new ArrayList<>(valid.size());
        Map<String, MediaEntry> byVisibleName = new LinkedHashMap<>();
        for (RawRow row : valid) {
            String visible = row.displayName;
            if (foldedCounts.get(fold(visible)) > 1) {
                // Another "~id" is added while the result is still taken by some other name.
                do {
                    visible = withIdSuffix(visible, row.id);
                } while (!taken.add(fold(visible)));
                if (utf8Length(visible) > MAX_NAME_UTF8) {
                    continue;
                }
            }
            MediaEntry entry = new MediaEntry(row.id, visible, row.size, row.mtimeSec, row.data);
            entries.add(entry);
            byVisibleName.put(visible, entry);
        }
        return new Snapshot(entries, byVisibleName);
    }

    private static String withIdSuffix(String name, long id) {
        int dot = name.lastIndexOf('.');
        // A leading dot (".nomedia") is part of the name, not an extension.
        if (dot <= 0) {
            return name + "~" + id;
        }
        return name.substring(0, dot) + "~" + id + name.substring(dot);
    }

    private static String fold(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    private static int utf8Length(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Newest first, as the provider sorts them, through the shell user's view of "media". */
    private static List<RawRow> query(Collection collection) throws Exception {
        Context context = SyncProtocol.getShellContext();
        Bundle args = new Bundle();
        args.putString("android:query-arg-sql-sort-order", "date_modified DESC, _id DESC");
        return SystemExternalContentProviderCompat.create(context, 0).withProvider("media",
                provider -> provider.query(Uri.parse(collection.uri), PROJECTION, args,
                        cursor -> readRows(collection, cursor)));
    }

    private static List<RawRow> readRows(Collection collection, Cursor cursor) {
        List<RawRow> rows = new ArrayList<>();
        if (cursor == null) {
            return rows;
        }
        int idColumn = cursor.getColumnIndex("_id");
        int displayNameColumn = cursor.getColumnIndex("_display_name");
        int sizeColumn = cursor.getColumnIndex("_size");
        int dateModifiedColumn = cursor.getColumnIndex("date_modified");
        int dataColumn = cursor.getColumnIndex("_data");
        int skipped = 0;
        while (cursor.moveToNext()) {
            if (rows.size() >= MAX_ROWS) {
                System.err.println("[DraveTix Device Agent][media] collection " + collection.segment
                        + " truncated to first " + MAX_ROWS + " of " + cursor.getCount() + " rows (D7)");
                break;
            }
            long id = idColumn >= 0 ? cursor.getLong(idColumn) : -1L;
            String displayName = displayNameColumn >= 0 ? cursor.getString(displayNameColumn) : null;
            long size = sizeColumn >= 0 ? cursor.getLong(sizeColumn) : 0L;
            // MediaStore keeps date_modified in seconds.
            long modifiedSec = dateModifiedColumn >= 0 ? cursor.getLong(dateModifiedColumn) : 0L;
            String data = dataColumn >= 0 ? cursor.getString(dataColumn) : null;
            if (data != null && !data.isEmpty() && id >= 0L) {
                rows.add(new RawRow(id, displayName, size, modifiedSec, data));
            } else {
                skipped++;
            }
        }
        if (skipped > 0) {
            System.err.println("[DraveTix Device Agent][media] collection " + collection.segment
                    + " skipped " + skipped + " rows with null/empty DATA or bad _ID");
        }
        return rows;
    }
}
