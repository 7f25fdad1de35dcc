/*
 * Serves authority "media" from a static list of Object[] rows, one per file, laid out in the
 * order of COLUMNS. install clears the list and registers a new provider instance. add writes the
 * file through Steps.write and then appends its row. query, openFile and delete all choose rows
 * with select, so the URI type, a trailing numeric id and the recognised selections filter all
 * three in the same way. The list is static, so it outlives provider instances until the next
 * install.
 */
package com.ralrilor.app.filemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Test stand-in for the system MediaStore (authority "media"): one table of files with
 * media_type 1 image, 2 audio, 3 video, 0 other, answering external/file, images/media,
 * audio/media and video/media; "_data=?", "_id=?" and "_size >= ?" selections; "column [ASC|DESC]" sort
 * orders; open and delete by row id.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Rows are indexed by position in this array. Index 0 is _id (Long), 1 is _data (the path), 3
     * is _size and 6 is media_type (Integer).
     */
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "_size", "mime_type", "date_modified", "media_type", "title", "date_added",
            "latitude", "longitude"};
    static final List<Object[]> rows = new ArrayList<>();

    public static void install() {
        rows.clear();
        // create("media") registers this class under that authority, so a resolver that uses it
        // reaches this table.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
    }

    /** Writes a file under external storage and lists it; returns the file. */
    public static File add(String relativePath, String mimeType, int mediaType, byte[] content) throws IOException {
        File file = Steps.write(relativePath, content);
        addRow(file.getPath(), mimeType, mediaType);
        return file;
    }

    private static void addRow(String path, String mimeType, int mediaType) {
        File file = new File(path);
        // The id is the row count plus one, so the first row gets 1. The dates are stored in
        // seconds, and the title repeats the file name.
        rows.add(new Object[]{(long) rows.size() + 1, path, file.getName(), file.length(), mimeType,
                file.lastModified() / 1000, mediaType, file.getName(), file.lastModified() / 1000, 0.0, 0.0});
    }

    /** Sets columns of the file's row, given as name, value pairs. */
    public static void set(File file, Object... columnValues) {
        for (Object[] row : rows) {
            // Only rows whose path matches take the values, which are read as name, value pairs.
            // For example, set(report, "date_modified", t) writes t to index 5 of report's row.
            for (int i = 0; row[1].equals(file.getPath()) && i < columnValues.length; i += 2) {
                row[Arrays.asList(COLUMNS).indexOf(columnValues[i])] = columnValues[i + 1];
            }
        }
    }

    private static int typeOf(Uri uri) {
        String path = uri.getPath();
        // -1 means the URI names no media type, as with external/file, so every row passes the
        // type filter.
        return path.contains("/images/") ? 1 : path.contains("/audio/") ? 2 : path.contains("/video/") ? 3 : -1;
    }

    private static List<Object[]> select(Uri uri, String selection, String[] args) {
        List<Object[]> result = new ArrayList<>();
        String last = uri.getLastPathSegment();
        for (Object[] row : rows) {
            // typeOf's int is boxed to an Integer here, so it compares equal to the Integer stored
            // at index 6.
            if (typeOf(uri) != -1 && !row[6].equals(typeOf(uri))) continue;
            // A numeric last segment is a row id. For example, .../media/3 keeps only the row
            // whose _id is 3L.
            if (last.matches("\\d+") && !row[0].equals(Long.parseLong(last))) continue;
            // Selections are recognised only by their prefix, and only args[0] is read. Any other
            // selection filters nothing.
            if (selection != null && selection.startsWith("_data") && !row[1].equals(args[0])) continue;
            if (selection != null && selection.startsWith("_id") && !row[0].toString().equals(args[0])) continue;
            if (selection != null && selection.startsWith("_size >=") && (Long) row[3] < Long.parseLong(args[0])) continue;
            result.add(row);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Object[]> found = select(uri, selection, args);
        String[] sort = sortOrder == null ? new String[0] : sortOrder.trim().split("\\s+");
        // "date_modified DESC" splits into two words: the rows sort by index 5, and the order is
        // reversed. A column not in COLUMNS gives -1, and the rows keep their insertion order.
        int by = sort.length == 0 ? -1 : Arrays.asList(COLUMNS).indexOf(sort[0]);
        if (by >= 0) {
            @SuppressWarnings("unchecked")
            Comparator<Object[]> order = Comparator.comparing(row -> (Comparable<Object>) row[by]);
            found.sort(sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        for (Object[] row : found) {
            Object[] values = new Object[columns.length];
            // Each requested column is copied from its position in COLUMNS. A column that is not
            // known stays null in the cursor row.
            for (int i = 0; i < columns.length; i++) {
                for (int j = 0; j < COLUMNS.length; j++) {
                    if (COLUMNS[j].equals(columns[i])) values[i] = row[j];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the URI chooses the file, so a URI that matches several rows opens the first one.
        List<Object[]> found = select(uri, null, null);
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File((String) found.get(0)[1]), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<Object[]> found = select(uri, selection, args);
        for (Object[] row : found) {
            // Deleting removes both the file on disk and its row, and the count of rows removed is
            // returned.
            new File((String) row[1]).delete();
            rows.remove(row);
        }
        return found.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserted rows always get media_type 0. The returned URI ends with the new row count,
        // which equals the id addRow just assigned.
        addRow(values.getAsString("_data"), values.getAsString("mime_type"), 0);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
