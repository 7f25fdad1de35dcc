package com.ralrilor.app.filemanager.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.PDFViewerActivity;
import com.ralrilor.app.filemanager.PlayActivity;
import com.ralrilor.app.filemanager.PlayMusicActivity;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.SimpleEditActivity;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.ui.activity.InternalStorageActivity;
import com.ralrilor.app.filemanager.ui.provider.AudioProvider;
import com.ralrilor.app.filemanager.ui.provider.VideoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.exo.ShowChangeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralrilor.app.filemanager.Steps.assertOpens;
import static com.ralrilor.app.filemanager.Steps.confirmLatestDialog;
import static com.ralrilor.app.filemanager.Steps.findOfType;
import static com.ralrilor.app.filemanager.Steps.idle;
import static com.ralrilor.app.filemanager.Steps.read;
import static com.ralrilor.app.filemanager.Steps.shownRow;
import static com.ralrilor.app.filemanager.Steps.waitFor;
import static com.ralrilor.app.filemanager.Steps.write;
import static org.robolectric.Shadows.shadowOf;

/** Each viewer opened from the app's internal storage file list. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        Steps.forgetEarlierTests();
        FakeMediaStore.install();
        Steps.grantStorage();
    }

    /** The video plays, pauses, resumes and seeks; brightness and volume follow drags; history row. */
    @Test
    public void videoPlaysWithGestures() throws Exception {
        write("clip.mp4", "not decoded by the stand-in");
        Intent intent = openFromFileList("clip.mp4", PlayActivity.class);
        DataSource source = DataSource.toDataSource(app, intent.getData());
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        idle(0);
        assertEquals("clip.mp4", ((TextView) play.findViewById(R.id.text_title)).getText().toString());
        PlayerView playerView = play.findViewById(R.id.player_view);
        Player player = playerView.getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());

        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.getPlayWhenReady());
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertTrue(player.getContentPosition() >= 15000 && player.getContentPosition() < 16000);
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.getPlayWhenReady());

        View gestures = play.findViewById(R.id.ly_VG);
        drag(gestures, gestures.getWidth() / 4f, gestures.getHeight() * 0.8f, gestures.getHeight() * 0.3f);
        assertTrue(play.getWindow().getAttributes().screenBrightness > 0);
        assertEquals(View.VISIBLE, play.findViewById(R.id.scl_bright).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(gestures, gestures.getWidth() * 0.75f, gestures.getHeight() * 0.9f, gestures.getHeight() * 0.2f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertTrue(((ShowChangeLayout) play.findViewById(R.id.scl_volume)).getProgress() > 0);

        assertTrue(historyHas(VideoProvider.getContentUri(), new File(root, "clip.mp4").getPath()));
    }

    /** The audio file plays with its name, pauses, and leaves a history row. */
    @Test
    public void musicPlaysAndPauses() throws Exception {
        write("song1.mp3", "first");
        write("song2.mp3", "second");
        Intent intent = openFromFileList("song1.mp3", PlayMusicActivity.class);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, intent.getData()), MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        PlayMusicActivity music = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
        idle(0);
        assertEquals("song1.mp3", ((TextView) music.findViewById(R.id.text_title)).getText().toString());
        PlayerView playerView = music.findViewById(R.id.player_view);
        Player player = playerView.getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        playerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(player.getPlayWhenReady());
        assertTrue(historyHas(AudioProvider.getContentUri(), new File(root, "song1.mp3").getPath()));
    }

    /** The PDF opens with its name and pages; share offers it, rename and delete change it on disk. */
    @Test
    public void pdfOpensSharesAndDeletes() throws Exception {
        File pdf = new File(root, "paper.pdf");
        try (java.io.InputStream in = app.getAssets().open("templet/pdf_templet.pdf")) {
            Files.copy(in, pdf.toPath());
        }
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, openFromFileList("paper.pdf", PDFViewerActivity.class)).setup().get();
        assertEquals("paper.pdf", ((TextView) viewer.findViewById(R.id.text_title)).getText().toString());
        assertEquals(1, ((PDFView) viewer.findViewById(R.id.pdf_view)).getPageCount());

        viewer.findViewById(R.id.image_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertNotNull(share);

        // rename takes the name as typed in the dialog, which shows the whole file name
        viewer.findViewById(R.id.image_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_rename).performClick();
        idle(0);
        findOfType(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("report.pdf");
        confirmLatestDialog();
        File renamed = new File(root, "report.pdf");
        assertTrue(renamed.exists() && !pdf.exists());

        viewer.findViewById(R.id.image_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_delete).performClick();
        confirmLatestDialog();
        // the delete task outlives the viewer: wait for its end too, or its app-wide flag stays set
        waitFor(() -> !renamed.exists() && !BottomAction.DeleteTask.running, 0);
        assertTrue(viewer.isFinishing());
    }

    /** The text opens, an edit is saved to disk, undo brings the saved text back. */
    @Test
    public void textEditSavesAndUndoes() throws Exception {
        File note = write("note.txt", "hello");
        SimpleEditActivity editor = Robolectric.buildActivity(SimpleEditActivity.class, openFromFileList("note.txt", SimpleEditActivity.class)).setup().get();
        EditText text = editor.findViewById(R.id.edit_text);
        waitFor(() -> "hello".contentEquals(text.getText()), 0);
        assertEquals("note.txt", ((TextView) editor.findViewById(R.id.text_title)).getText().toString());

        editor.findViewById(R.id.edit).performClick();
        text.getText().append(" world");
        assertTrue(editor.findViewById(R.id.save).isEnabled());
        editor.findViewById(R.id.save).performClick();
        waitFor(() -> "hello world".equals(read(note)), 0);

        text.getText().append("!");
        editor.findViewById(R.id.back_out).performClick();
        assertEquals("hello world", text.getText().toString());
    }

    /**
     * Back with unsaved edits, confirmed, saves them and the unloaded tail though the screen is
     * destroyed at once; a two-byte character cut by the first chunk's end comes through whole.
     */
    @Test
    public void textEditSavedOnBackAsTheScreenCloses() throws Exception {
        char[] tail = new char[10_000_000];
        java.util.Arrays.fill(tail, '\u00e9');
        String rest = "\nx" + new String(tail);
        File note = write("note.txt", "hello" + rest);
        ActivityController<SimpleEditActivity> controller = Robolectric.buildActivity(SimpleEditActivity.class, openFromFileList("note.txt", SimpleEditActivity.class)).setup();
        EditText text = controller.get().findViewById(R.id.edit_text);
        waitFor(() -> text.getText().length() > 0, 0);
        assertEquals(7 + 5116, text.getText().length());
        controller.get().findViewById(R.id.edit).performClick();
        text.getText().insert(5, " world");
        controller.get().onBackPressed();
        confirmLatestDialog();
        controller.pause().stop().destroy();
        waitFor(() -> note.length() == 20_000_013 && read(note).equals("hello world" + rest), 0);
    }

    /** Without storage access the viewers ask the system first; an interrupted answer, with no results, counts as denied. */
    @Test
    public void viewersAskForStorageFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(write("a.txt", "a")));
        for (Activity viewer : new Activity[]{Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get(),
                Robolectric.buildActivity(SimpleEditActivity.class, open).setup().get()}) {
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
            assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            viewer.onRequestPermissionsResult(0, new String[0], new int[0]);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    /** An empty text file opens as an empty editor with nothing to save. */
    @Test
    public void emptyTextFileOpensEmpty() throws Exception {
        write("empty.txt", "");
        SimpleEditActivity editor = Robolectric.buildActivity(SimpleEditActivity.class, openFromFileList("empty.txt", SimpleEditActivity.class)).setup().get();
        idle(0);
        assertFalse(editor.isFinishing());
        assertEquals("", ((EditText) editor.findViewById(R.id.edit_text)).getText().toString());
        assertFalse(editor.findViewById(R.id.save).isEnabled());
    }

    private Intent openFromFileList(String name, Class<?> viewer) throws Exception {
        InternalStorageActivity list = Robolectric.buildActivity(InternalStorageActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_file);
        waitFor(() -> shownRow(rv, name) != null, 0);
        shownRow(rv, name).performClick();
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertOpens(viewer, intent);
        return intent;
    }

    private boolean historyHas(android.net.Uri uri, String path) {
        try (Cursor c = app.getContentResolver().query(uri, null, "path=?", new String[]{path}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
