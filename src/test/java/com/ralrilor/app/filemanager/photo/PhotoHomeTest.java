package com.ralrilor.app.filemanager.photo;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.ralrilor.app.filemanager.photo.PhotoWorld.idle;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.tapText;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.texts;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1: the images category opens the photo home with its gallery, my pictures and time axis tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoWorld.CityGeocoder.class)
public class PhotoHomeTest {

    @Before
    public void setUp() throws Exception {
        PhotoWorld.install();
    }

    /** Starts the app and opens the Image category once the photo table mirrors the media store. */
    static PhotoHomepageActivity openPhotoHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> placedPhotos() == 6);
        tapText(home.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.image));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoHomepageActivity.class.getName(), intent.getComponent().getClassName());
        PhotoHomepageActivity photos = Robolectric.buildActivity(PhotoHomepageActivity.class, intent).setup().get();
        idle();
        return photos;
    }

    static int placedPhotos() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PhotoProvider.imageUri,
                null, "city in ('Paris','Lyon')", null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    static void showTab(PhotoHomepageActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.vp_pager)).setCurrentItem(tab);
        idle();
    }

    @Test
    public void photoHomeShowsFoldersAlbumsAndDays() throws Exception {
        PhotoHomepageActivity activity = openPhotoHome();
        View root = activity.getWindow().getDecorView();

        // Gallery: one tile per folder with its photo count; a tile opens the folder's photos
        waitFor(() -> texts(root).contains("Camera") && texts(root).contains("Trip"));
        assertTrue(texts(root).toString(), texts(root).contains("4") && texts(root).contains("2"));
        tapText(root, "Camera");
        assertEquals(4, activity.getAdapter().getItems().size());

        // My pictures: the default albums and the city with four photos
        showTab(activity, 1);
        waitFor(() -> texts(root).contains("Paris"));
        assertTrue(texts(root).toString(), texts(root).contains("People") && texts(root).contains("Places"));
        assertTrue(!texts(root).contains("Lyon"));

        // Time axis: a header per day above its photos
        showTab(activity, 2);
        waitFor(() -> texts(root).contains("2025.12.01") && texts(root).contains("2025.12.02"));
    }
}
