/*
 * Exercises the photo album flow under Robolectric, with PhotoWorld's data and its geocoder shadow
 * that supplies the city album. Albums made on CreateAlbumActivity are checked both on screen and
 * through direct PhotoProvider queries. The helpers tap grid cells, confirm the latest AlertDialog
 * or pick a popup menu entry, each followed by idle. Each screen is reached with follow on the
 * activity that started it, so the step before must be the one that started it.
 */
package com.ralrilor.app.filemanager.photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.activity.CreateAlbumActivity;
import com.ralrilor.app.filemanager.ui.activity.CustomAlbumActivity;
import com.ralrilor.app.filemanager.ui.activity.CustomSystemAlbumActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.adapter.RcvGridTitleAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralrilor.app.filemanager.Steps.follow;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.idle;
import static com.ralrilor.app.filemanager.Steps.tapText;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.texts;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An album made on the create screen, photos added and removed, renamed, deleted; the city album. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoWorld.CityGeocoder.class)
public class PhotoAlbumsTest {
    /**
     * Queries stored album data directly, so results are checked apart from what the screens show.
     */
    private final PhotoProvider provider = new PhotoProvider();

    @Before
    public void setUp() throws Exception {
        // Sets up the PhotoWorld data and screens before each test.
        PhotoWorld.install();
    }

    /** Taps the first count photo cells of a day-grouped grid (headers are skipped). */
    static void tapPhotos(RecyclerView grid, int count) {
        // Walks adapter positions from 0 and clicks only photo cells until count taps are made.
        // For example, with a day header at 0 and photos at 1 and 2, a count of 2 taps positions 1
        // and 2.
        for (int i = 0; count > 0; i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            if (holder instanceof RcvGridTitleAdapter.MyViewHolder) {
                holder.itemView.performClick();
                count--;
            }
        }
        idle();
    }

    static void confirmDialog() {
        // Idles first so the dialog opened by the previous step is the latest one when its
        // positive button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void moreMenu(android.app.Activity activity, int item) {
        activity.findViewById(R.id.tv_more).performClick();
        // The entry is taken from the latest popup right after tv_more is clicked, without idling
        // in between.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle();
    }

    @Test
    public void albumsAreCreatedRenamedAndDeleted() throws Exception {
        ActivityController<PhotoHomepageActivity> home = PhotoHomeTest.openPhotoHome();
        View root = home.get().getWindow().getDecorView();
        PhotoHomeTest.showTab(home.get(), 1);
        // Tab 1 shows the albums; the Paris city album must appear before anything else is
        // checked.
        waitFor(() -> texts(root).contains("Paris"));

        // create "Holiday" with two photos
        tapText(root, home.get().getString(R.string.create_album));
        CreateAlbumActivity create = follow(home.get(), CreateAlbumActivity.class);
        ((EditText) create.findViewById(R.id.et_album_name)).setText("Holiday");
        tapPhotos((RecyclerView) create.findViewById(R.id.recycler_view), 2);
        create.findViewById(R.id.tv_save).performClick();
        waitFor(create::isFinishing);
        // The provider, not the screen, confirms two photos are stored under Holiday.
        assertEquals(2, provider.loadImagesByAlbum(create, "Holiday").size());

        // back on my pictures the album shows; it opens with its photos
        home.pause().resume();
        waitFor(() -> texts(root).contains("Holiday"));
        tapText(root, "Holiday");
        CustomAlbumActivity album = follow(home.get(), CustomAlbumActivity.class);
        assertEquals(2, album.getAdapter().getItems().size());

        // add a photo from the album's menu, then take one out again through the bottom bar
        moreMenu(album, R.id.tv_add_photo);
        CreateAlbumActivity add = follow(album, CreateAlbumActivity.class);
        tapPhotos((RecyclerView) add.findViewById(R.id.recycler_view), 1);
        add.findViewById(R.id.tv_save).performClick();
        waitFor(add::isFinishing);
        // The result is fed back to the album by hand, with RESULT_CANCELED, after the add screen
        // finishes. The album then lists three photos.
        shadowOf(album).receiveResult(add.getIntent(), android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(3, album.getAdapter().getItems().size());
        RecyclerView grid = album.findViewById(R.id.rv_file);
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        album.findViewById(R.id.tv_delete).performClick();
        idle();
        // tv_remove_album takes the long-pressed photo out of the album only, so the count drops
        // back to two.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_remove_album).performClick();
        idle();
        assertEquals(2, album.getAdapter().getItems().size());

        // rename, then delete: the photos stay on disk, back among the unsorted ones
        moreMenu(album, R.id.tv_rename_album);
        album.getDialog().getEditText().setText("Summer");
        confirmDialog();
        assertEquals(2, provider.loadImagesByAlbum(album, "Summer").size());
        moreMenu(album, R.id.tv_delete_album);
        confirmDialog();
        assertTrue(album.isFinishing());
        assertFalse(provider.loadDistinctColumn(album, "album_name").contains("Summer"));
        // After the album is deleted, type 1 holds six images again, so its photos were not
        // removed from disk.
        assertEquals(6, provider.loadImagesByType(album, 1).size());
        home.pause().resume();
        waitFor(() -> !texts(root).contains("Summer"));

        // the city album lists the four photos taken in Paris, under their days
        tapText(root, "Paris");
        CustomSystemAlbumActivity city = follow(home.get(), CustomSystemAlbumActivity.class);
        // The grid counts the four Paris photos plus two day headers.
        assertEquals(4 + 2, ((RecyclerView) city.findViewById(R.id.rv_file)).getAdapter().getItemCount());
    }

    @Test
    public void anAlbumNeedsAName() throws Exception {
        ActivityController<PhotoHomepageActivity> home = PhotoHomeTest.openPhotoHome();
        PhotoHomeTest.showTab(home.get(), 1);
        tapText(home.get().getWindow().getDecorView(), home.get().getString(R.string.create_album));
        CreateAlbumActivity create = follow(home.get(), CreateAlbumActivity.class);
        ((EditText) create.findViewById(R.id.et_album_name)).setText("   ");
        create.findViewById(R.id.tv_save).performClick();
        idle();
        assertEquals(create.getString(R.string.album_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }
}
