/*
 * Checks photo settle, reached from the My pictures tab. There, drags on one gesture view send the
 * current card to the recycle bin, drop it on an album cell, or page to the next card. It then
 * checks the recycle bin screen and the purge of recycled rows older than thirty days. drag
 * replays a single touch sequence and settles afterwards, and openSettle reuses PhotoHomeTest's
 * path and waits until all six photos are cards. After each step, the test reads the database back
 * through a PhotoProvider of its own rather than through the screens.
 */
package com.ralrilor.app.filemanager.photo;

import android.content.ContentValues;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoRecycleActivity;
import com.ralrilor.app.filemanager.ui.activity.SettleAlbumActivity;
import com.ralrilor.app.filemanager.ui.activity.SettlePhotoActivity;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.ralrilor.app.filemanager.Steps.follow;
import static com.ralrilor.app.filemanager.Steps.text;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.file;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.idle;
import static com.ralrilor.app.filemanager.Steps.tapText;
import static com.ralrilor.app.filemanager.photo.PhotoWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Photo settle (swipe a card into the recycle bin, drop one on an album) and the recycle bin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoWorld.CityGeocoder.class)
public class PhotoSettleTest {
    /**
     * Only its load methods are used, each given a live activity as context, to read back albums
     * and recycled rows.
     */
    private final PhotoProvider provider = new PhotoProvider();

    @Before
    public void setUp() throws Exception {
        PhotoWorld.install();
    }

    /** One finger gesture on the view, from (x, y) straight up or down by dy (if any), then to (toX, toY). */
    static void drag(View view, float x, float y, float dy, float toX, float toY) {
        // All four events share the down time t and step 50 ms apart, so the gesture has both a
        // duration and a direction. The first move shifts only y, and a dy of 0 makes the whole
        // gesture horizontal.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
        // Settles the work queued by the release before the caller checks the screen.
        idle();
    }

    static SettlePhotoActivity openSettle() throws Exception {
        ActivityController<PhotoHomepageActivity> home = PhotoHomeTest.openPhotoHome();
        PhotoHomeTest.showTab(home.get(), 1);
        // The settle entry sits on the My pictures tab, so that tab is shown before its label is
        // tapped.
        tapText(home.get().getWindow().getDecorView(), home.get().getString(R.string.photo_settle));
        SettlePhotoActivity settle = follow(home.get(), SettlePhotoActivity.class);
        settle.findViewById(R.id.guide_ok).performClick();
        // /6 is the card total once all six photos from PhotoWorld.install are loaded.
        waitFor(() -> "/6".equals(text(settle, R.id.text_total_page)));
        return settle;
    }

    @Test
    public void cardsGoToTheRecycleBinOrAnAlbumAndTheBinRecoversOrDeletes() throws Exception {
        SettlePhotoActivity settle = openSettle();
        View gestures = settle.findViewById(R.id.gesture_listener_view);
        // Coordinates passed to dispatchTouchEvent are local to the view, so its centre is half
        // its width and half its height.
        float x = gestures.getWidth() / 2f, y = gestures.getHeight() / 2f;

        // two swipes up send the two newest photos to the recycle bin
        drag(gestures, x, y, -100, x, y - 400);
        drag(gestures, x, y, -100, x, y - 400);
        waitFor(() -> "2".equals(text(settle, R.id.num_recycle)));
        // Six cards minus two recycled leaves a total of four.
        assertEquals("/4", text(settle, R.id.text_total_page));

        // the next card dragged down onto the "People" cell lands in that album
        RecyclerView albums = settle.findViewById(R.id.recycler_album);
        // The label's parent is the whole album cell, and its centre is the drop target.
        View people = (View) com.ralrilor.app.filemanager.Steps.findText(albums, "People").getParent();
        int[] cell = new int[2], origin = new int[2];
        people.getLocationOnScreen(cell);
        gestures.getLocationOnScreen(origin);
        // The cell centre's screen position minus the gesture view's screen origin gives the drop
        // point in the gesture view's own coordinates, which is what dispatchTouchEvent expects.
        float toX = cell[0] + people.getWidth() / 2f - origin[0], toY = cell[1] + people.getHeight() / 2f - origin[1];
        // The opening move goes 100 px down, and then the finger travels to the cell.
        drag(gestures, x, y, 100, toX, toY);
        waitFor(() -> "/3".equals(text(settle, R.id.text_total_page)));
        List<DocumentInfo> inPeople = provider.loadImagesByAlbum(settle, "People");
        // The card placed was IMG_4, the one left on top after the two swipes.
        assertEquals(file(4).getPath(), inPeople.get(0).path);

        // the album cell opens the album, where a long press and save take the photo out again
        people.performClick();
        SettleAlbumActivity inAlbum = follow(settle, SettleAlbumActivity.class);
        ((RecyclerView) inAlbum.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long press selects the album's only photo, so that save acts on it.
        idle();
        inAlbum.findViewById(R.id.tv_save).performClick();
        // Saving with the photo selected takes it out of People, leaving the album empty.
        assertTrue(provider.loadImagesByAlbum(inAlbum, "People").isEmpty());

        // a swipe to the left pages to the next card
        drag(gestures, x, y, 0, x - 300, y);
        // The page counter is one-based, so 2 means the second of the remaining cards.
        waitFor(() -> "2".equals(text(settle, R.id.text_page)));

        // the recycle bin: recover one photo, delete the other for good
        settle.findViewById(R.id.num_recycle).performClick();
        PhotoRecycleActivity bin = follow(settle, PhotoRecycleActivity.class);
        // The bin holds the two photos swiped up earlier.
        assertEquals(2, bin.getAdapter().getItems().size());
        RecyclerView grid = bin.findViewById(R.id.rv_file);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Which photo comes first depends on the bin's order, so the recovered item is read back
        // rather than assumed.
        DocumentInfo recovered = bin.getSelectedItems().get(0);
        bin.findViewById(R.id.tv_right).performClick();
        idle();
        // Recovering one photo leaves exactly one row still marked as deleted.
        assertEquals(1, provider.loadDeletedImages(bin).size());
        // select_layout picks the remaining photo before tv_save deletes it for good.
        bin.findViewById(R.id.select_layout).performClick();
        idle();
        bin.findViewById(R.id.tv_save).performClick();
        // Either file 5 or file 6 may be the one deleted, so the wait accepts the loss of either.
        waitFor(() -> !file(5).exists() || !file(6).exists());
        assertTrue(new java.io.File(recovered.path).exists());
        // Once the file is gone, no deleted rows remain in the bin's table.
        waitFor(() -> provider.loadDeletedImages(bin).isEmpty());
    }

    @Test
    public void recycledPhotosPastThirtyDaysArePurgedWithTheirFiles() throws Exception {
        SettlePhotoActivity first = openSettle();
        ContentValues values = new ContentValues();
        // Marks IMG_1 as recycled 31 days ago, that is 31 × 24 × 3600 = 2,678,400 seconds before
        // now. The value is in seconds, like date_added.
        values.put("is_delete", "1");
        values.put("date_delete", System.currentTimeMillis() / 1000 - 31 * 24 * 3600L);
        RuntimeEnvironment.getApplication().getContentResolver().update(PhotoProvider.imageUri, values,
                "_data=?", new String[]{file(1).getPath()});
        // Finishing the first settle screen lets a fresh one start and run its checks on opening.
        first.finish();

        Robolectric.buildActivity(SettlePhotoActivity.class).setup();
        // The new settle screen removes the file itself, not only its row.
        waitFor(() -> !file(1).exists());
        // a new scan of the media store does not bring it back
        provider.loadImages(first);
        // Five of the six photos remain, so the purged one stays out after the rescan.
        assertEquals(5, provider.loadImagesByType(first, 1).size());
    }
}
