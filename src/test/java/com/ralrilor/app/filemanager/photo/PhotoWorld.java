package com.ralrilor.app.filemanager.photo;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilor.app.filemanager.ui.provider.FileManagerDbHelper;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-ins for the photo jobs: the system media store (authority "media") listing six camera
 * photos written under DCIM on two days (4 in Camera, 2 in Trip), and the system geocoder, which
 * places photos north of latitude 47 in Paris and the others in Lyon.
 */
public class PhotoWorld {
    static final File SD = Environment.getExternalStorageDirectory();
    static final long DAY1 = 1764590400L; // 2025-12-01 12:00 UTC, in seconds as the media store keeps it
    static final long DAY2 = DAY1 + 24 * 3600;
    static final List<Object[]> ROWS = new ArrayList<>();
    static final String[] COLUMNS = {"_id", "_data", "_display_name", "mime_type", "_size", "date_modified",
            "date_added", "latitude", "longitude"};

    /** The media store: the rows of a uri's id or of a "_data = ?" selection, newest _id first. */
    public static class MediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            List<Object[]> rows = new ArrayList<>(ROWS);
            Collections.reverse(rows);
            String id = uri.getLastPathSegment();
            for (Object[] row : rows) {
                boolean byId = id != null && id.matches("\\d+");
                if ((!byId || row[0].toString().equals(id))
                        && (selection == null || !selection.contains("_data") || row[1].equals(args[0]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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

    /** The geocoding service. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality(latitude > 47 ? "Paris" : "Lyon");
            address.setAddressLine(0, address.getLocality() + ", France");
            return Collections.singletonList(address);
        }
    }

    /** Grants storage, writes the six photos and lists them in the media store. */
    static void install() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ROWS.clear();
        // the app keeps its database helper and the delete task flag in statics, which outlive a test
        java.lang.reflect.Field helper = FileManagerDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        com.ralrilor.app.filemanager.view.BottomAction.DeleteTask.running = false;
        Robolectric.setupContentProvider(PhotoProvider.class, "com.ralrilor.app.filemanager.image");
        add("DCIM/Camera/IMG_1.jpg", DAY1, 48.85);
        add("DCIM/Camera/IMG_2.jpg", DAY1, 48.86);
        add("DCIM/Camera/IMG_3.jpg", DAY1, 48.87);
        add("DCIM/Camera/IMG_4.jpg", DAY2, 48.88);
        add("DCIM/Trip/IMG_5.jpg", DAY2, 45.76);
        add("DCIM/Trip/IMG_6.jpg", DAY2, 45.77);
        Robolectric.buildContentProvider(MediaStore.class).create("media");
    }

    static File file(int n) {
        return new File(SD, (n <= 4 ? "DCIM/Camera/IMG_" : "DCIM/Trip/IMG_") + n + ".jpg");
    }

    private static void add(String path, long added, double latitude) throws Exception {
        File file = new File(SD, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ROWS.add(new Object[]{ROWS.size() + 1L, file.getPath(), file.getName(), "image/jpeg", file.length(),
                added, added, latitude, 4.8});
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds (loads run on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest parent that takes taps. */
    static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }
}
