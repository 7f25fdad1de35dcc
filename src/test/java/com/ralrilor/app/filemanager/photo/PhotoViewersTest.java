/*
 * Checks two viewers. The first is the paged photo viewer opened from a time axis photo, with its
 * thumbnail strip, share, set-as and delete. The second is the single photo viewer, opened for a
 * file or for a URI it cannot read. Both tests reach their screens through
 * PhotoHomeTest.openPhotoHome, and name reads the pager's static photoList, so expected titles
 * follow the viewer's own order.
 */
package com.ralrilor.app.filemanager.photo;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralrilor.app.filemanager.PhotoViewerActivity;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;
import com.ralrilor.app.filemanager.ui.adapter.ViewPhotoBottomAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.ralrilor.app.filemanager.photo.PhotoAlbumsTest.confirmDialog;
import static com.ralrilor.app.filemanager.Steps.follow;
import static com.ralrilor.app.filemanager.Steps.text;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.idle;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo pager opened from the time axis, and the single photo viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoWorld.CityGeocoder.class)
public class PhotoViewersTest {

    @Before
    public void setUp() throws Exception {
        PhotoWorld.install();
    }

    /**
     * Reads the static list the pager shows, so the expected titles follow whatever order the
     * viewer loaded.
     */
    static String name(int index) {
        return new File(ViewPhotoActivity.photoList.get(index).path).getName();
    }

    @Test
    public void photoPagerPagesSharesSetsAsAndDeletes() throws Exception {
        PhotoHomepageActivity home = PhotoHomeTest.openPhotoHome().get();
        RecyclerView days = PhotoHomeTest.timeAxisGrid(home);
        // Position 0 is a day header, so position 1 is the first photo, and the pager opens at
        // index 0 of its list of all six.
        days.findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewPhotoActivity viewer = follow(home, ViewPhotoActivity.class);
        waitFor(() -> name(0).equals(text(viewer, R.id.text_title)));
        assertEquals("/6", text(viewer, R.id.text_total_page));

        // a thumbnail pages the viewer to its photo
        RecyclerView strip = viewer.findViewById(R.id.photo_recyclerView);
        ((ViewPhotoBottomAdapter.ViewHolder) strip.findViewHolderForAdapterPosition(2)).thumbnail.performClick();
        waitFor(() -> name(2).equals(text(viewer, R.id.text_title)));
        assertEquals("3", text(viewer, R.id.text_page));

        viewer.findViewById(R.id.image_share).performClick();
        // Share goes through a system chooser rather than straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
        viewer.findViewById(R.id.image_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_pop_wallpaper).performClick();
        // The set-as entry also starts a chooser, and the intent it wraps in EXTRA_INTENT carries
        // ACTION_ATTACH_DATA.
        Intent setAs = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());

        // Kept before deleting, because the list shrinks afterwards.
        File shown = new File(ViewPhotoActivity.photoList.get(2).path);
        viewer.findViewById(R.id.image_delete).performClick();
        confirmDialog();
        waitFor(() -> !shown.exists());
        // After the delete, the total drops from six to five and index 2 holds the photo that
        // followed, which becomes the title.
        assertEquals("/5", text(viewer, R.id.text_total_page));
        assertEquals(name(2), text(viewer, R.id.text_title));
    }

    @Test
    public void photoViewerShowsAFileAndRenamesIt() throws Exception {
        PhotoHomepageActivity home = PhotoHomeTest.openPhotoHome().get();
        // Opening IMG_1.jpg as a file picks the single photo viewer rather than the pager.
        FileHelper.openFile(home, PhotoWorld.file(1));
        PhotoViewerActivity viewer = follow(home, PhotoViewerActivity.class);
        assertEquals("IMG_1.jpg", text(viewer, R.id.text_title));

        viewer.findViewById(R.id.image_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_pop_rename).performClick();
        idle();
        // Only the base name is typed. The viewer keeps the .jpg extension, giving Eiffel.jpg in
        // the same folder.
        viewer.getDialog().getEditText().setText("Eiffel");
        confirmDialog();
        waitFor(() -> "Eiffel.jpg".equals(text(viewer, R.id.text_title)));
        assertTrue(new File(PhotoWorld.file(1).getParent(), "Eiffel.jpg").exists());
        assertFalse(PhotoWorld.file(1).exists());
    }

    @Test
    public void photoViewerClosesOnAnUnknownUri() throws Exception {
        PhotoHomepageActivity home = PhotoHomeTest.openPhotoHome().get();
        // An http URI does not point at a local file, and the viewer is already finishing once
        // built.
        home.startActivity(new Intent(home, PhotoViewerActivity.class).setData(android.net.Uri.parse("http://example.invalid/a.jpg")));
        PhotoViewerActivity viewer = follow(home, PhotoViewerActivity.class);
        assertTrue(viewer.isFinishing());
    }
}
