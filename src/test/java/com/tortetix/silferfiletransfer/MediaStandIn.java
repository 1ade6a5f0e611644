/*
 * Answers queries made to the "media" content authority from rows that tests list in a static map,
 * so the app's scans of images, audio and video see exactly the files a test created. A test calls
 * register first, which empties the map and installs the provider, then add once for each file.
 * query keeps the rows of the table that the URI names, filters them with a like pattern on the
 * path, sorts them by one column and copies the projected columns into a MatrixCursor. The map is
 * static and shared by every instance, so rows stay until the next register.
 */
package com.tortetix.silferfiletransfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the device's media store ("media" provider) over files that a test puts in its
 * storage. Tables images, audio and video answer queries with their projection, a "_data like ?"
 * selection and an "column ASC|DESC" order.
 */
public class MediaStandIn extends ContentProvider {
    /**
     * Maps a table name, taken from the second URI path segment, to its rows; each row maps column
     * names to values.
     */
    static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

    static void register() {
        // Clearing before installing keeps rows from an earlier test in this JVM out of the next
        // one.
        TABLES.clear();
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
    }

    /** Lists a file in a table, with its path, size and name, and the other columns given in pairs. */
    static void add(String table, File file, Object... columns) {
        Map<String, Object> row = new HashMap<>();
        row.put("_data", file.getPath());
        row.put("_size", file.length());
        row.put("_display_name", file.getName());
        row.put("title", file.getName());
        row.put("is_music", 1);
        // Pairs are applied after the defaults, so they can overwrite them: add("audio", f,
        // "duration", 4000) adds a duration beside the five defaults. An odd-length array throws
        // ArrayIndexOutOfBoundsException on its last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < columns.length; i += 2) row.put((String) columns[i], columns[i + 1]);
        TABLES.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Only a three-segment path ending in media matches: external/audio/media picks table
        // audio. Any other URI, or an unknown table, gives an empty cursor that still has the
        // projection's columns.
        if (path.size() == 3 && path.get(2).equals("media") && TABLES.containsKey(path.get(1))) rows.addAll(TABLES.get(path.get(1)));
        // Spaces are removed first, so "_data like ?" and "_data like?" both match. The test is
        // case-sensitive, only args[0] is read, and the filter always looks at _data, whatever
        // column the selection names.
        if (selection != null && selection.replace(" ", "").endsWith("like?")) {
            // SQL % becomes regex .*, so "/sdcard/Music/%" keeps every path under that folder.
            // Other characters keep their regex meaning, and the pattern must match the whole
            // path.
            String like = args[0].replace("%", ".*");
            rows.removeIf(row -> !String.valueOf(row.get("_data")).matches(like));
        }
        if (order != null) {
            String[] by = order.split(" ");
            // Values are compared as strings by default, and a missing value compares as the text
            // "null".
            Comparator<Map<String, Object>> comparator = Comparator.comparing(row -> String.valueOf(row.get(by[0])));
            // The first row decides the kind. If its value is a Number, every row is compared as a
            // long, so sizes 900 and 10000 sort with 900 first; as text, "10000" would come first.
            if (row0(rows, by[0]) instanceof Number) comparator = Comparator.comparing(row -> ((Number) row.get(by[0])).longValue());
            // Only a second word of DESC, in any letter case, reverses the order; ASC or a missing
            // second word keeps it ascending.
            rows.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            // A column that a row lacks comes out as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object row0(List<Map<String, Object>> rows, String column) {
        return rows.isEmpty() ? null : rows.get(0).get(column);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, since rows arrive only through add.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
