/*
 * Drives the app under Robolectric from its home screen into the image category and checks the
 * photo home's three pager tabs: folder tiles, albums by city, and the time axis grouped by day.
 * Each test starts from PhotoWorld.install, so the six photos exist before any screen is built.
 * openPhotoHome then waits until every written photo has a city, taps Image, and builds the
 * started activity from its intent. showTab and timeAxisGrid are package statics that the settle
 * and viewer tests call to reach the same screens.
 */
package com.ralrilor.app.filemanager.photo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.RcvGridTitleAdapter;
import com.ralrilor.app.filemanager.ui.fragment.TimeAxisFragment;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.ralrilor.app.filemanager.photo.PhotoWorld.idle;
import static com.ralrilor.app.filemanager.Steps.findText;
import static com.ralrilor.app.filemanager.Steps.tapText;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.texts;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The images category opens the photo home with its gallery, my pictures and time axis tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoWorld.CityGeocoder.class)
public class PhotoHomeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test sees the same six photos, a freshly registered
        // provider and a photo count that starts again from zero.
        PhotoWorld.install();
    }

    /** Starts the app and opens the Image category once the photo table mirrors the media store. */
    static ActivityController<PhotoHomepageActivity> openPhotoHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The provider fills the city column through CityGeocoder, so the count of Paris or Lyon
        // rows equals PhotoWorld.photos only once every added photo has been scanned and placed.
        // With the two extra photos of the first test, it waits for eight.
        waitFor(() -> placedPhotos() == PhotoWorld.photos);
        tapText(home.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.image));
        // Robolectric records the started activity instead of launching it. Its intent is checked
        // and then passed to buildActivity, so the photo home gets the same extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoHomepageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PhotoHomepageActivity> photos = Robolectric.buildActivity(PhotoHomepageActivity.class, intent).setup();
        idle();
        return photos;
    }

    static int placedPhotos() {
        // Counts only rows whose city is one of the two names CityGeocoder returns. A null cursor
        // counts as zero, and try-with-resources skips closing a null resource, so the wait simply
        // keeps polling.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PhotoProvider.imageUri,
                null, "city in ('Paris','Lyon')", null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * Index 0 is the gallery, 1 my pictures and 2 the time axis, as the tests use them. The idle
     * after the page change lets the chosen page build its views.
     */
    static void showTab(PhotoHomepageActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.vp_pager)).setCurrentItem(tab);
        idle();
    }

    /** The time axis tab's grid, once it shows the two days and their six photos. */
    static RecyclerView timeAxisGrid(PhotoHomepageActivity activity) throws Exception {
        // Selecting tab 2 first makes sure the time axis page exists and has a view before the
        // fragments are searched.
        showTab(activity, 2);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimeAxisFragment) {
                RecyclerView grid = fragment.getView().findViewById(R.id.rv_file);
                // Eight items are the two day headers plus the six photos of PhotoWorld.install,
                // so this helper relies on no photos being added before it.
                waitFor(() -> grid.getAdapter().getItemCount() == 8);
                return grid;
            }
        }
        throw new AssertionError("no time axis");
    }

    @Test
    public void photoHomeShowsFoldersAlbumsAndDays() throws Exception {
        // Both extra photos lie south of latitude 47. Lyon therefore gets four (IMG_5, IMG_6 and
        // these two), while Paris keeps IMG_1 to IMG_4. The extra photos also make a third folder,
        // Holiday.
        PhotoWorld.add("DCIM/Holiday/IMG_7.jpg", PhotoWorld.DAY2, 45.78);
        PhotoWorld.add("DCIM/Holiday/IMG_8.jpg", PhotoWorld.DAY2, 45.79);
        PhotoHomepageActivity activity = openPhotoHome().get();
        View root = activity.getWindow().getDecorView();

        // Gallery: one tile per folder with its photo count; a tile opens the folder's photos
        waitFor(() -> texts(root).contains("Camera") && texts(root).contains("Trip"));
        // Camera holds four photos and Trip two. The failure message lists every visible text when
        // either count is missing.
        assertTrue(texts(root).toString(), texts(root).contains("4") && texts(root).contains("2"));
        tapText(root, "Camera");
        // Tapping the Camera tile loads exactly its four photos into the activity's adapter.
        assertEquals(4, activity.getAdapter().getItems().size());

        // My pictures: the default albums and both cities with four photos, the page scrolling to them
        showTab(activity, 1);
        waitFor(() -> texts(root).contains("Lyon") && texts(root).contains("Paris"));
        // Color.alpha reads the top byte of the label's colour, so 0xFF means the My picture label
        // is drawn fully opaque.
        assertEquals(0xFF, Color.alpha(((TextView) findText(root, "My picture")).getCurrentTextColor()));
        assertTrue(texts(root).toString(), texts(root).contains("People") && texts(root).contains("Places"));

        // Time axis: a header per day above its photos
        showTab(activity, 2);
        // The headers are formatted year.month.day from DAY1 and DAY2, which lie one day of
        // seconds apart.
        waitFor(() -> texts(root).contains("2025.12.01") && texts(root).contains("2025.12.02"));
    }

    @Test
    public void selectingEveryPhotoOfTheTimeAxisSelectsThePhotosNotTheDays() throws Exception {
        PhotoHomepageActivity activity = openPhotoHome().get();
        RecyclerView grid = timeAxisGrid(activity);
        boolean first = true;
        // Each day has three photos, so the headers sit at positions 0 and 4 whichever day comes
        // first. Only MyViewHolder rows, the photos, are clicked, and a position that is not laid
        // out returns null and is skipped.
        for (int i = 0; i < 8; i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder instanceof RcvGridTitleAdapter.MyViewHolder) {
                if (first) {
                    // A long press starts selection with the first photo, and each later tap adds
                    // one more.
                    holder.itemView.performLongClick();
                    first = false;
                } else {
                    holder.itemView.performClick();
                }
                idle();
            }
        }
        // With all six photos picked, the mode becomes SELECT_ALL even though the two headers were
        // never touched.
        assertEquals(SelectActivity.SELECT_ALL, activity.getMode());
        Set<String> selected = new HashSet<>();
        for (DocumentInfo info : activity.getSelectedItems()) {
            selected.add(info.path);
        }
        Set<String> photos = new HashSet<>();
        for (int n = 1; n <= 6; n++) {
            photos.add(PhotoWorld.file(n).getPath());
        }
        // Comparing sets ignores order, and their equality proves that no header entered the
        // selection.
        assertEquals(photos, selected);
    }
}
