package com.ralrilor.app.filemanager.photo;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.ui.provider.FileManagerDbHelper;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The photo jobs' world: six camera photos written under DCIM on two days (4 in Camera, 2 in Trip)
 * and listed in the media store stand-in (FakeMediaStore), and a stand-in for the system geocoder,
 * which places photos north of latitude 47 in Paris and the others in Lyon.
 */
public class PhotoWorld {
    static final long DAY1 = 1764590400L; // 2025-12-01 12:00 UTC, in seconds as the media store keeps it
    static final long DAY2 = DAY1 + 24 * 3600;
    /** The photos written so far. */
    static int photos;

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
        Steps.grantStorage();
        FakeMediaStore.install();
        Steps.forgetEarlierTests();
        // the app keeps its database helper in a static, which outlives a test
        java.lang.reflect.Field helper = FileManagerDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        Robolectric.setupContentProvider(PhotoProvider.class, "com.ralrilor.app.filemanager.image");
        photos = 0;
        add("DCIM/Camera/IMG_1.jpg", DAY1, 48.85);
        add("DCIM/Camera/IMG_2.jpg", DAY1, 48.86);
        add("DCIM/Camera/IMG_3.jpg", DAY1, 48.87);
        add("DCIM/Camera/IMG_4.jpg", DAY2, 48.88);
        add("DCIM/Trip/IMG_5.jpg", DAY2, 45.76);
        add("DCIM/Trip/IMG_6.jpg", DAY2, 45.77);
    }

    static File file(int n) {
        return new File(Environment.getExternalStorageDirectory(), (n <= 4 ? "DCIM/Camera/IMG_" : "DCIM/Trip/IMG_") + n + ".jpg");
    }

    static void add(String path, long added, double latitude) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File file = FakeMediaStore.add(path, "image/jpeg", 1, jpeg.toByteArray());
        photos++;
        FakeMediaStore.set(file, "date_added", added, "date_modified", added, "latitude", latitude, "longitude", 4.8);
    }

    static void idle() {
        Steps.idle(500);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Steps.waitFor(condition, 500);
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
}
