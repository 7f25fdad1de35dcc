/*
 * Keeps a local "image" table that mirrors photos from MediaStore and adds columns of its own:
 * city, address, a day string, album name, a deleted flag and several timestamps. loadImages syncs
 * the table by reading MediaStore, keeping paths that contain "DCIM/" and inserting or updating
 * rows keyed on _data, then geocodes new rows with coordinates on a background pool. The other
 * load methods read rows back through this provider's own query into DocumentInfo objects, and
 * most of them also delete any row whose file is gone. An album_name of a single space marks a
 * photo that is in no album. The provider overrides only work after onCreate has set the database
 * helper.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoProvider extends ContentProvider {

    private String tag = "PhotoProvider";

    /**
     * Set only in onCreate, and used by each of query, insert, delete and update, so none of them
     * can run before the provider is created.
     */
    private FileManagerDbHelper database;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    //匹配码
    private static final int IMAGES = 1;
    /**
     * Same value that getImageUri builds. Every helper below passes it to the ContentResolver,
     * which routes the call back into this provider's overrides.
     */
    public static final Uri imageUri = new Uri.Builder().scheme("content").authority("com.ralrilor.app.filemanager.image").appendPath("image").build();

    static {
        uriMatcher.addURI("com.ralrilor.app.filemanager.image", "/image", IMAGES);
    }

    /**
     * Tasks wait in an unbounded deque, so the pool grows no further than its 10 core threads. The
     * 2-second keep-alive applies only to threads above that core.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 30, 2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    /**
     * Builds a new Uri equal to imageUri on each call. Callers use the two interchangeably.
     */
    public static Uri getImageUri() {
        return new Uri.Builder().scheme("content").authority("com.ralrilor.app.filemanager.image").appendPath("image").build();
    }

    /**
     * Runs the reverse geocode on the executor so the loadImages loop does not wait for it. The
     * result reaches the table through a later update matched on the image path, so the row must
     * already exist when the task runs. Any exception, such as a geocoder I/O failure, is printed
     * and the row keeps whatever city and address it had.
     */
    private void updateLocation(final Context context, final DocumentInfo info, final ContentValues values) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addressList = null;
                    // Asks for at most one result, and only that first Address is read.
                    addressList = geocoder.getFromLocation(info.latitude, info.longitude, 1);
                    // When no address is found the task writes nothing, so the row keeps the " "
                    // placeholders set at insert time.
                    if (addressList.size() == 0) {
                        return;
                    }

                    String city = addressList.get(0).getLocality();
                    String address = addressList.get(0).getAddressLine(0);
                    // A missing locality or address line is stored as a single space, matching the
                    // placeholder used elsewhere for "no value" rather than null.
                    if (city == null) {
                        city = " ";
                    }

                    if (address == null) {
                        address = " ";
                    }
                    values.put("city", city);
                    values.put("address", address);
                    // The values object is the fresh one passed in by loadImages, so this update
                    // changes only city and address on the row whose _data equals the path.
                    context.getContentResolver().update(getImageUri(), values, "_data=?", new String[]{info.path});

                } catch (Exception e) {
                    // Failures are only printed, so a lost geocode is never retried by this
                    // method.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps every DocumentInfo field onto the column of the same meaning, using rootId as _id. This
     * gives the full-row form of a record, unlike the partial sets built in loadImages and
     * updateLocation.
     */
    public static ContentValues toContentValues(DocumentInfo info) {
        ContentValues values = new ContentValues();
        values.put("_id", info.rootId);
        values.put("_display_name",  info.displayName);
        values.put("mime_type", info.mimeType);
        values.put("_size", info.size);
        values.put("_data", info.path);
        values.put("date_modified", info.lastModified);
        values.put("date_added", info.addedDate);
        values.put("latitude", info.latitude);
        values.put("longitude", info.longitude);
        values.put("city", info.city);
        values.put("address", info.address);
        values.put("datetaken", info.date);
        values.put("album_name", info.albumName);
        values.put("is_delete", info.isDelete);
        values.put("date_album_add", info.dateAlbumAdd);
        values.put("date_delete", info.dateDelete);
        values.put("is_exist", info.isExist);
        return values;
    }

    /**
     * Removes the row whose _id equals rootId. It first confirms the row exists with findIdById
     * and does nothing when that lookup returns 0. Errors are printed, not thrown, so callers
     * inside load loops carry on with the next row.
     */
    private void deleteImage(Context context, String rootId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, null, null, null, "_id DESC");
            // A result of 0 covers no matching row, a null cursor and any query error alike. A row
            // whose real _id is 0 is therefore never deleted here.
            int id = findIdById(context, rootId);
            if (id == 0) {
                return;
            } else {
                // The id is an int read back from the table, so it is concatenated into the
                // selection instead of being bound. For example, rootId "42" with a matching row
                // gives the selection "_id=42".
                context.getContentResolver().delete(imageUri, "_id=" + id, null);

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

    }

    /**
     * Returns the auto_id of the first row whose album_name equals albumName, or 0 when there is
     * no such row, the cursor is null or the query fails.
     */
    private int getAutoIdByAlbumName(Context context, String albumName) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, null, "album_name=?", new String[]{albumName}, null);
            if (cursor == null) {
                return 0;
            } else {
                // The loop body returns on its first pass, so only the first matching row is ever
                // read.
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("auto_id"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Looks a row up by _id and returns that same _id as an int, or 0 when there is no row, the
     * cursor is null or the query fails. deleteImage uses it as an existence check.
     */
    private int findIdById(Context context, String rootId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, null, "_id=?", new String[]{rootId}, null);
            if (cursor == null) {
                return 0;
            } else {
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Returns the _id of the first row whose _data equals path, or 0 if none. loadImages uses the
     * 0 result to choose between insert and update.
     */
    private int findIdByPath(Context context, String path) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, null, "_data=?", new String[]{path}, null);
            if (cursor == null) {
                return 0;

            } else {
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Syncs MediaStore images into the local table and returns the synced images. For each camera
     * image it builds a DocumentInfo, then inserts a new row or refreshes the existing one matched
     * by path. New rows with coordinates are queued for geocoding. Rows whose file no longer
     * exists are deleted and left out of the result. Each image costs one or more extra queries
     * against this provider.
     */
    public List<DocumentInfo> loadImages(Context context) {
        Cursor cursor = null;
        List<DocumentInfo> data = new ArrayList<>();
        try {
            // Reads the external images collection newest first by _id, so the returned list keeps
            // that order.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");

            while (null != cursor && cursor.moveToNext()) {
                String p = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);

                // Only paths that contain "DCIM/" are kept. For example, ".../DCIM/Camera/a.jpg"
                // passes and ".../Pictures/b.png" is skipped before any row is written.
                if (!p.contains("DCIM/")) {
                    continue;
                }

                // These reads pass " " as a fallback, while the size, date and coordinate reads
                // take none.
                String rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID, " ");
                DocumentInfo info = new DocumentInfo();
                info.rootId = rootId;
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME, " ");
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE, " ");
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA, " ");
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                // Holds only the columns taken from MediaStore plus the derived day string. It is
                // shared by both branches below, so a refresh overwrites those columns and nothing
                // else.
                ContentValues values = new ContentValues();
                values.put("_id", info.rootId);
                values.put("mime_type", info.mimeType);
                values.put("_size", info.size);
                values.put("_data", info.path);
                values.put("date_modified", info.lastModified);
                values.put("date_added", info.addedDate);
                values.put("latitude", info.latitude);
                values.put("longitude", info.longitude);
                // datetaken is the day string DateFormatter.formatDay derives from date_added. The
                // grouping and filtering methods below match on this value exactly.
                values.put("datetaken", DateFormatter.formatDay(info.addedDate));
                // A path with no row yet gets a new row. Any other path is updated in place.
                if (findIdByPath(context, info.path) == 0) {

                    // A latitude of exactly 0 is treated as "no location": city and address become
                    // " " and no geocode is queued.
                    if (info.latitude == 0 ) {
                        info.city = " ";
                        info.address = " ";
                    }
                    values.put("city", info.city);
                    values.put("address", info.address);
                    // A new row starts in no album (" ") and not deleted ("0"). The hasAlbumName,
                    // loadImagesByType and removeAlbum filters depend on these values.
                    values.put("album_name", " ");
                    values.put("is_delete", "0");
                    context.
                            getContentResolver().insert(imageUri, values);
                    // Geocoded once the row exists, with values of its own, so the update finds
                    // the row and writes only the place.
                    if (info.latitude != 0) {
                        updateLocation(context, info, new ContentValues());
                    }
                } else {
                    // The refresh omits city, address, album_name and is_delete, so geocoded
                    // places and the user's album and delete state survive each resync.
                    context.
                            getContentResolver().update(getImageUri(), values, "_data=?", new String[]{info.path});
                }

                // Runs after the insert or update, so a row just written for a missing file is
                // removed again at once and never returned.
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, rootId);
                    continue;
                }
                data.add(info);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Reads rows from the local table filtered by a type code. Type 1 gives rows in no album that
     * are not deleted, one row per path. Type 2 gives rows in any album that are not deleted.
     * Types 0, 3 and any other value apply no filter. Missing files are deleted as they are met.
     */
    public List<DocumentInfo> loadImagesByType(Context context, int type) {
        String where = null;
        String[] values = null;
        switch (type) {
            case 0:

                break;
            // The GROUP BY is written into the selection string, which relies on
            // SQLiteDatabase.query placing the selection text verbatim after WHERE. That yields
            // one row per _data value.
            case 1:
                where = "album_name =? and is_delete =? group by " + MediaStore.MediaColumns.DATA;
                values = new String[]{" ", "0"};
                break;
            // Rows with a real album name that are not deleted. Unlike type 1 there is no
            // grouping, so duplicate paths can appear.
            case 2:
                where = "album_name !=? and is_delete =?";
                values = new String[]{" ", "0"};
                break;
            case 3:

                break;

        }
        // This query sits outside the try, so the loop's null check is what guards a provider that
        // returned a null cursor.
        Cursor cursor = context.getContentResolver().query(getImageUri(), null, where, values, "_id DESC");

        List<DocumentInfo> data = new ArrayList<>();
        try {
            while (null != cursor && cursor.moveToNext()) {
                String rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                DocumentInfo info = new DocumentInfo();
                info.rootId = rootId;
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.albumName = DocumentInfo.getCursorString(cursor, "album_name");
                info.isDelete = DocumentInfo.getCursorString(cursor, "is_delete");
                info.dateAlbumAdd = DocumentInfo.getCursorLong(cursor, "date_album_add");
                info.dateDelete = DocumentInfo.getCursorLong(cursor, "date_delete");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");

                // A row without a path is skipped but not deleted.
                if (info.path == null) {
                    continue;
                }

                // Deleting during the scan changes the table but not the open cursor's result, so
                // iteration continues over the original rows.
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, rootId);
                    continue;
                }

                data.add(info);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Turns a cursor the caller already has into DocumentInfo objects with the same rules as
     * loadImagesByType: null paths are skipped, and rows for missing files are deleted. The cursor
     * is handed to FileHelper.closeCursor at the end, so the caller must not use it afterwards.
     */
    public List<DocumentInfo> filterExistingImages(Context context, Cursor cursor) {
        List<DocumentInfo> data = new ArrayList<>();
        try {
            while (null != cursor && cursor.moveToNext()) {

                String rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                DocumentInfo info = new DocumentInfo();
                info.rootId = rootId;
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.albumName = DocumentInfo.getCursorString(cursor, "album_name");
                info.isDelete = DocumentInfo.getCursorString(cursor, "is_delete");
                info.dateAlbumAdd = DocumentInfo.getCursorLong(cursor, "date_album_add");
                info.dateDelete = DocumentInfo.getCursorLong(cursor, "date_delete");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");

                if (info.path == null) {
                    continue;
                }
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, rootId);
                    continue;
                }

                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Returns the distinct non-blank values of one column, for example every city name. Null
     * values and values that trim to empty, including the " " placeholder, are dropped.
     */
    public List<String> loadDistinctColumn(Context context, String column) {
        Cursor cursor = null;
        List<String> data = new ArrayList<>();
        try {
            // "distinct " is prepended to the single projected column, which makes the SELECT
            // distinct. The column name is concatenated, so it must be a real column name.
            // Ordering by datetaken DESC puts values from the most recent days first.
            cursor = context.getContentResolver().query(imageUri, new String[]{"distinct " + column}, null, null, "datetaken DESC");
            while (null != cursor && cursor.moveToNext()) {
                String columnValue = DocumentInfo.getCursorString(cursor, column);
                if (columnValue == null || TextUtils.isEmpty(columnValue.trim())) {
                    continue;
                }
                data.add(columnValue);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Returns the images for one day, optionally narrowed to one city, filtered by the same album
     * rule as loadImagesByType: type 0 means any album, type 1 means no album and type 2 means
     * some album. Rows whose file is missing or whose day string is blank are deleted and skipped.
     * Results are ordered newest date_added first.
     */
    public List<DocumentInfo> loadImagesByDateAndAlbum(Context context, String city, String dateTaken, int type) {

        String where = null;
        String[] values = null;
        Cursor cursor = null;
        List<DocumentInfo> data = new ArrayList<>();
        try {

            // An empty or null city drops the city condition. Any type other than 0, 1 or 2 leaves
            // where null, so every row in the table is returned.
            switch (type) {
                case 0:

                    if (!TextUtils.isEmpty(city)) {
                        where = "city=? and datetaken=? group by " + MediaStore.MediaColumns._ID;
                        values = new String[]{city, dateTaken};
                    } else {
                        where = "datetaken=? group by " + MediaStore.MediaColumns._ID;
                        values = new String[]{dateTaken};
                    }

                    break;
                case 1:

                    if (!TextUtils.isEmpty(city)) {
                        where = "city=? and datetaken=? and album_name =?";
                        values = new String[]{city, dateTaken, " "};
                    } else {
                        where = "datetaken=? and album_name =?";
                        values = new String[]{dateTaken, " "};
                    }

                    break;

                case 2:
                    if (!TextUtils.isEmpty(city)) {
                        where = "city=? and datetaken=? and album_name !=?";
                        values = new String[]{city, dateTaken, " "};
                    } else {
                        where = "datetaken=? and album_name !=?";
                        values = new String[]{dateTaken, " "};
                    }

                    break;
            }
            // Binds the city and dateTaken values positionally, so their order in the values array
            // must match the placeholders above.
            cursor = context.getContentResolver().query(imageUri, null, where, values, "date_added DESC");

            while (null != cursor && cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo();
                info.rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.albumName = DocumentInfo.getCursorString(cursor, "album_name");
                info.isDelete = DocumentInfo.getCursorString(cursor, "is_delete");
                info.dateAlbumAdd = DocumentInfo.getCursorLong(cursor, "date_album_add");
                info.dateDelete = DocumentInfo.getCursorLong(cursor, "date_delete");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");
                File file = new File(info.path);
                // A row stays only if its file exists and its day string is not blank. A null path
                // or null datetaken throws here, the catch ends the scan, and only the rows
                // gathered so far are returned.
                if (!file.exists() || TextUtils.isEmpty(info.date.trim())) {
                    deleteImage(context, info.rootId);
                    continue;
                }
                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Collects the datetaken value from each row of a caller-supplied cursor and closes the cursor
     * afterwards. Duplicates are kept, and the order is the cursor's order.
     */
    public List<String> getDateTakenList(Cursor cursor) {
        List<String> data = new ArrayList<>();
        try {
            while (null != cursor && cursor.moveToNext()) {
                String date = DocumentInfo.getCursorString(cursor, "datetaken");
                // Skips empty values and the literal text "null".
                if (TextUtils.isEmpty(date) || "null".equals(date)) {
                    continue;
                }
                data.add(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Deletes each listed image by rootId, one lookup and one delete per entry. Entries with no
     * matching row are passed over.
     */
    public void deleteImages(Context context, List<DocumentInfo> deletedList) {
        for (DocumentInfo info : deletedList) {
            deleteImage(context, info.rootId);
        }
    }

    /**
     * Moves every row of oldName to newName in a single update. It returns true whether or not any
     * row matched.
     */
    public boolean renameAlbum(Context context, String newName, String oldName) {
        ContentValues values = new ContentValues();
        values.put("album_name", newName);
        context.getContentResolver().update(imageUri, values, "album_name=?", new String[]{oldName});
        return true;
    }

    /**
     * Dissolves an album in three steps. First every row in it goes back to no album (" "). Then
     * it deletes the row whose auto_id equals the first row still named albumName, using 0 when
     * none remains. Finally it removes rows flagged is_exist "1" that now have no album. The infos
     * argument is not read, and the method always returns true.
     */
    public boolean removeAlbum(Context context, List<DocumentInfo> infos, String albumName) {
        ContentValues values = new ContentValues();
        values.put("album_name", " ");
        context.getContentResolver().update(imageUri, values, "album_name=?", new String[]{albumName});

        // This lookup runs after the first update, so it only sees rows that still carry albumName
        // at that point.
        int id = getAutoIdByAlbumName(context, albumName);
        context.getContentResolver().delete(imageUri, "auto_id=" + id, null);
        // is_exist "1" rows left with no album are deleted outright rather than kept as unfiled
        // photos.
        String selection = "is_exist=? and album_name=?";
        String[] values1 = new String[]{"1", " "};
        context.getContentResolver().delete(imageUri, selection, values1);
        return true;
    }

    /**
     * Reports whether the row for rootId is in an album. No matching row, a null album_name and
     * the " " placeholder all give false.
     */
    public boolean hasAlbumName(String rootId, Context context) {
        Cursor cursor = null;
        String name = null;
        try {
            cursor = context.getContentResolver().query(imageUri, null, "_id=?", new String[]{rootId}, "date_delete DESC");

            // If several rows share the _id, the value kept is from the last one read, which is
            // the smallest date_delete under this ordering.
            while (null != cursor && cursor.moveToNext()) {
                name = DocumentInfo.getCursorString(cursor, "album_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }
        return name != null && !" ".equals(name);
    }

    /**
     * Returns the rows flagged is_delete "1", one per _id, most recently deleted first. Rows whose
     * file no longer exists are dropped from the table and left out.
     */
    public ArrayList<DocumentInfo> loadDeletedImages(Context context) {
        Cursor cursor = null;
        ArrayList<DocumentInfo> data = new ArrayList<>();
        try {
            // The GROUP BY travels inside the selection text, as in loadImagesByType, so duplicate
            // _id rows collapse to one.
            cursor = context.getContentResolver().query(imageUri, null, "is_delete=? group by _id", new String[]{"1"}, "date_delete DESC");

            while (null != cursor && cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo();
                info.rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.albumName = DocumentInfo.getCursorString(cursor, "album_name");
                info.isDelete = DocumentInfo.getCursorString(cursor, "is_delete");
                info.dateAlbumAdd = DocumentInfo.getCursorLong(cursor, "date_album_add");
                info.dateDelete = DocumentInfo.getCursorLong(cursor, "date_delete");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, info.rootId);
                    continue;
                }
                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Returns the images of one album, most recently added to that album first. Null paths are
     * skipped and rows for missing files are deleted. Passing " " returns the images in no album.
     */
    public ArrayList<DocumentInfo> loadImagesByAlbum(Context context, String albumName) {

        Cursor cursor = null;
        ArrayList<DocumentInfo> data = new ArrayList<>();
        try {
            // The trailing space inside the selection string is harmless to SQL. The albumName
            // value is matched exactly.
            cursor = context.getContentResolver().query(imageUri, null, "album_name=? ", new String[]{albumName}, "date_album_add DESC");

            while (null != cursor && cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo();
                info.rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.albumName = DocumentInfo.getCursorString(cursor, "album_name");
                info.isDelete = DocumentInfo.getCursorString(cursor, "is_delete");
                info.dateAlbumAdd = DocumentInfo.getCursorLong(cursor, "date_album_add");
                info.dateDelete = DocumentInfo.getCursorLong(cursor, "date_delete");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");

                if (info.path == null) {
                    continue;
                }
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, info.rootId);
                    continue;
                }

                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Returns the rows whose city equals the argument, newest _id first. Album, delete and
     * timestamp columns are not read, so those DocumentInfo fields keep their defaults.
     */
    public List<DocumentInfo> loadImagesByCity(Context context, String city) {
        Cursor cursor = null;
        List<DocumentInfo> data = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(imageUri, null, "city =?", new String[]{city}, "_id DESC");

            while (null != cursor && cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo();
                info.rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");
                // There is no null-path guard here. A null path throws, the catch ends the scan,
                // and the rows collected so far are returned.
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, info.rootId);
                    continue;
                }

                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Returns the rows whose day string equals date, newest _id first, with the same partial field
     * set and the same missing-file and null-path behaviour as loadImagesByCity.
     */
    public List<DocumentInfo> loadImagesByDateTaken(Context context, String date) {
        Cursor cursor = null;
        List<DocumentInfo> data = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(imageUri, null, "datetaken =?", new String[]{date}, "_id DESC");
            while (null != cursor && cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo();
                info.rootId = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns._ID);
                info.displayName = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
                info.mimeType = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                info.size = DocumentInfo.getCursorLong(cursor, MediaStore.MediaColumns.SIZE);
                info.path = DocumentInfo.getCursorString(cursor, MediaStore.MediaColumns.DATA);
                info.lastModified = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                info.addedDate = DocumentInfo.getCursorLong(cursor, MediaStore.Images.Media.DATE_ADDED);
                info.latitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LATITUDE);
                info.longitude = DocumentInfo.getCursorDouble(cursor, MediaStore.Images.Media.LONGITUDE);

                info.city = DocumentInfo.getCursorString(cursor, "city");
                info.address = DocumentInfo.getCursorString(cursor, "address");
                info.date = DocumentInfo.getCursorString(cursor, "datetaken");

                info.isExist = DocumentInfo.getCursorInt(cursor, "is_exist");
                File file = new File(info.path);
                if (!file.exists()) {
                    deleteImage(context, info.rootId);
                    continue;
                }
                data.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Returns the distinct day strings, optionally only for one city. An empty or null city lists
     * days across all rows.
     */
    public List<String> loadDateTakenList(Context context, String city) {
        Cursor cursor = null;
        List<String> data = new ArrayList<>();
        try {
            String where = null;
            String[] values = null;
            if (!TextUtils.isEmpty(city)) {
                where = "city=?";
                values = new String[]{city};
            }
            String[] cols = new String[]{"distinct datetaken"};
            // Combines DISTINCT on datetaken with an ORDER BY on _id, which is not in the
            // projection, so the order of the returned days follows the SQLite engine.
            cursor = context.getContentResolver().query(imageUri, cols, where, values, "_id DESC");

            while (null != cursor && cursor.moveToNext()) {
                String date = DocumentInfo.getCursorString(cursor, "datetaken");
                // Only null and the literal text "null" are skipped. Unlike getDateTakenList, an
                // empty string is kept.
                if (date == null || "null".equals(date)) {
                    continue;
                }
                data.add(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeCursor(cursor);
        }

        return data;
    }

    /**
     * Moves the listed images out of albumName, one row at a time, and then deletes rows flagged
     * is_exist "1" that are left with no album. With a null or empty list only that cleanup runs,
     * and the method returns true.
     */
    public boolean removeImagesFromAlbum(Context context, List<DocumentInfo> documentInfos, String albumName) {
        if (documentInfos != null && !documentInfos.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("album_name", " ");
            for (DocumentInfo info : documentInfos) {
                // Matching on both _id and album_name leaves the row alone if it belongs to a
                // different album.
                int line = context.getContentResolver().update(imageUri, values, "_id=? and album_name=?", new String[]{info.rootId, albumName});
                // Returns false at the first image that matched no row. Earlier images stay moved,
                // and the cleanup below is skipped.
                if (line < 1) {
                    return false;
                }
            }
        } else {
            String selection = "is_exist=? and album_name=?";
            String[] values1 = new String[]{"1", " "};
            context.getContentResolver().delete(imageUri, selection, values1);
            return true;
        }

        // Runs only after every listed image was moved.
        String selection = "is_exist=? and album_name=?";
        String[] values1 = new String[]{"1", " "};
        context.getContentResolver().delete(imageUri, selection, values1);

        return true;

    }

    /**
     * Reuses the helper instance returned by FileManagerDbHelper.getInstance. It returns true even
     * though the database is opened lazily on first use.
     */
    @Override
    public boolean onCreate() {
        this.database = FileManagerDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Every query goes to the "image" table whatever the URI. It returns null instead of throwing
     * when the query fails, which is why the callers above check the cursor for null.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        Cursor cursor = null;

        try {
            // The projection, selection, arguments and sort order are passed straight to
            // SQLiteDatabase.query, with no GROUP BY or HAVING of its own. Callers embed grouping
            // in the selection text instead.
            cursor = database.getReadableDatabase().query("image", strings, s, strings1, null, null, s1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Inserts the values into "image" and returns the URI it was given rather than a row URI.
     * Observers are not notified.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        database.getWritableDatabase().insert("image", null, values);
        return uri;
    }

    /**
     * Of the four overrides, only delete notifies observers of the change, with the URI the caller
     * used. It returns the number of rows removed.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        int id = database.getWritableDatabase().delete("image", s, strings);
        getContext().getContentResolver().notifyChange(uri, null, false);

        return id;
    }

    /**
     * Returns the number of rows changed, which removeImagesFromAlbum checks. No change
     * notification is sent.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String s, @Nullable String[] strings) {
        return database.getWritableDatabase().update("image", values, s, strings);
    }
}
