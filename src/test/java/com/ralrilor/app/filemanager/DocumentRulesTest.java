/*
 * Checks rules and failure paths of the category document providers, the list screens and
 * ExtractTask. It reuses DocumentJobsTest's fixture by calling setUp on a held instance, and
 * imports that class's static open and waitFor. Some tests query providers directly through the
 * application ContentResolver using DocumentsContract URIs. Others open a DocumentActivity from an
 * intent made by rootIntent and drive its views, adapter, bottom bar or action callback. The
 * expected values all come from the seeded fixture: Documents/notes.txt holding "hello",
 * Download/photos.zip, and the packages labelled Notes and Sys.
 */
package com.ralrilor.app.filemanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;

import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.provider.AudioProvider;
import com.ralrilor.app.filemanager.ui.provider.UnZipProvider;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.DocumentJobsTest.open;
import static com.ralrilor.app.filemanager.DocumentJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths of the category providers and the archive task. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {
    /**
     * All the providers under test are reached through this resolver of the Robolectric
     * application.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * This instance exists only to run the shared setUp, which also sets its zip field.
     */
    final DocumentJobsTest jobs = new DocumentJobsTest();

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
    }

    /**
     * rootId is passed as both the first and the third argument of buildRootInfo. The authority
     * chooses which provider serves the list. The RootInfo travels in the "rootdata" extra, which
     * is the same key StartJobsTest reads back.
     */
    static Intent rootIntent(String rootId, String authority) {
        return new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class).putExtra("rootdata",
                RootInfo.buildRootInfo(rootId, R.drawable.ic_menu_doc, rootId, authority));
    }

    @Test
    public void docsChildOpensAndDeletesThroughItsPathId() throws Exception {
        String authority = "com.ralrilor.app.filemanager.docs.documents";
        // "docs" is the root's document id. Only the first child row is checked, and it must be
        // the seeded notes.txt.
        Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(authority, "docs"), null, null, null, null);
        assertTrue(children.moveToFirst());
        String id = children.getString(children.getColumnIndex("document_id"));
        children.close();
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt");
        // Child ids are "docs:" followed by the absolute path. For example, notes.txt gets "docs:"
        // plus the external storage path plus "/Documents/notes.txt".
        assertEquals("docs:" + file.getPath(), id);
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(authority, id), "r");
        // Read through the raw descriptor, the file must still hold "hello" from setUp.
        assertEquals("hello", IOUtils.toString(new FileInputStream(pfd.getFileDescriptor()), "UTF-8"));
        pfd.close();
        // Deleting through the provider must both report success and remove the file from disk.
        assertTrue(DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUri(authority, id)));
        assertFalse(file.exists());
    }

    @Test
    public void docsChildMetadataIsTheFile() throws Exception {
        // The metadata query uses the path-based id directly, without listing the root first.
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt");
        // Display name and mime type must come from the seeded file and its "text/plain" row.
        Cursor doc = resolver.query(DocumentsContract.buildDocumentUri("com.ralrilor.app.filemanager.docs.documents",
                "docs:" + file.getPath()), null, null, null, null);
        assertTrue(doc.moveToFirst());
        assertEquals("notes.txt", doc.getString(doc.getColumnIndex("_display_name")));
        assertEquals("text/plain", doc.getString(doc.getColumnIndex("mime_type")));
        doc.close();
    }

    @Test
    public void bottomBarDeleteRemovesTheFileAndItsRow() throws Exception {
        DocumentActivity docs = open(rootIntent("docs", "com.ralrilor.app.filemanager.docs.documents"));
        android.view.View row = Steps.findText(docs.getWindow().getDecorView(), "notes.txt");
        while (!row.isLongClickable()) row = (android.view.View) row.getParent();
        row.performLongClick();
        docs.findViewById(R.id.tv_delete).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // button1 is the dialog's positive button, so this confirms the delete.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Waiting for an empty list works because notes.txt is the only entry of this root.
        waitFor(() -> names(docs).isEmpty());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt").exists());
    }

    @Test
    public void selectStepsFromManageToSelectAllOneTapAtATime() throws Exception {
        DocumentActivity docs = open(rootIntent("docs", "com.ralrilor.app.filemanager.docs.documents"));
        // Each tap on the right title button moves the mode one step: the first gives MANAGE, the
        // second SELECT_ALL.
        docs.findViewById(R.id.tv_right).performClick();
        assertEquals(com.ralrilor.app.filemanager.ui.activity.SelectActivity.MANAGE, docs.getMode());
        docs.findViewById(R.id.tv_right).performClick();
        assertEquals(com.ralrilor.app.filemanager.ui.activity.SelectActivity.SELECT_ALL, docs.getMode());
    }

    @Test
    public void anotherFolderExtractsWhereTheFolderPickerStands() throws Exception {
        DocumentActivity list = open(rootIntent("compress", "com.ralrilor.app.filemanager.compress.documents"));
        // The same path as the extraction test, but the other-folder option is chosen in the unzip
        // dialog.
        Steps.tapText(list.getWindow().getDecorView(), "photos.zip");
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_open).performClick();
        DocumentJobsTest.idle();
        android.app.Dialog unzip = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) unzip.findViewById(R.id.rb_unzip_other_folder)).setChecked(true);
        unzip.findViewById(R.id.tv_sure).performClick();
        // The folder picker's intent is taken from the application's queue of started activities.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        com.ralrilor.app.filemanager.ui.activity.OperateFileActivity picker = Robolectric.buildActivity(
                com.ralrilor.app.filemanager.ui.activity.OperateFileActivity.class, pick).setup().get();
        DocumentJobsTest.idle();
        // Saving without navigating extracts into the picker's starting folder. The expected
        // a/one.txt at the storage root implies that the picker starts there.
        picker.findViewById(R.id.tv_save).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "a/one.txt");
        waitFor(() -> out.isFile() && picker.isFinishing());
    }

    @Test
    public void appTabsSplitInstalledFromSystemAndUninstallAsksTheSystem() throws Exception {
        DocumentActivity apps = open(rootIntent("apps", "com.ralrilor.app.filemanager.apps.documents"));
        // Tab 0 lists installed apps only, so the system-flagged Sys must be absent here.
        assertTrue(names(apps).contains("Notes"));
        assertFalse(names(apps).contains("Sys"));
        ((ViewPager) apps.findViewById(R.id.vp_pager)).setCurrentItem(1);
        waitFor(() -> names(apps).contains("Sys"));
        assertFalse(names(apps).contains("Notes"));

        ((ViewPager) apps.findViewById(R.id.vp_pager)).setCurrentItem(0);
        waitFor(() -> names(apps).contains("Notes"));
        // Action code 1 is applied to every item of the installed tab. The first uninstall intent
        // started must then target com.example.notes.
        apps.onAction(null, 1, new java.util.ArrayList<>(apps.getAdapter().getItems()));
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }

    @Test
    public void playHistoryTabListsPlayedFilesNewestFirstAndDeletingKeepsTheFile() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        // alpha.mp3 is written to disk but not added to the media table, so it can only appear
        // through the history rows inserted below.
        File alpha = Steps.write("Music/alpha.mp3", "a");
        for (File played : new File[]{alpha, song}) {
            ContentValues values = new ContentValues();
            values.put("path", played.getPath());
            values.put("title", played.getName());
            values.put("root_id", played.getPath());
            // song gets lastModified 2 and alpha gets 1. Newest first therefore means song.mp3
            // before alpha.mp3.
            values.put("lastModified", played == song ? 2L : 1L);
            resolver.insert(AudioProvider.getContentUri(), values);
        }

        DocumentActivity audio = open(rootIntent("audio_all", "com.ralrilor.app.filemanager.media.documents"));
        ((ViewPager) audio.findViewById(R.id.vp_pager)).setCurrentItem(1);
        // The recycler view has to exist as well, because its tag is read further down.
        waitFor(() -> audio.getAdapter().getRecyclerView() != null && names(audio).contains("song.mp3"));
        assertEquals(Arrays.asList("song.mp3", "alpha.mp3"), names(audio));
        audio.getBottomAction().select((com.ralrilor.app.filemanager.model.DocumentInfo) audio.getAdapter().getItems().get(0));
        ((com.ralrilor.app.filemanager.ui.fragment.DocumentFragment) audio.getAdapter().getRecyclerView().getTag())
                .deleteItems(new java.util.ArrayList<>(audio.getAdapter().getItems()));
        assertTrue(names(audio).isEmpty());
        Cursor rows = resolver.query(AudioProvider.getContentUri(), null, null, null, null);
        // Deleting from history must remove every row from AudioProvider while song.mp3 stays on
        // disk.
        assertEquals(0, rows.getCount());
        rows.close();
        assertTrue(song.exists());
    }

    @Test
    public void brokenArchiveEndsTheExtractionAndRecordsNothing() throws Exception {
        // These bytes have no zip structure, so the task must end without writing a record.
        File bad = FakeMediaStore.add("Download/broken.zip", "application/zip", 0, "not a zip".getBytes());
        DocumentActivity list = open(rootIntent("compress", "com.ralrilor.app.filemanager.compress.documents"));
        // The task is run directly with the list as its context, instead of through the dialogs.
        new ExtractTask(list, bad.getPath(), new File(Environment.getExternalStorageDirectory(), "Download/broken").getPath(), false).execute();
        waitFor(() -> ExtractTask.extractFinished);
        // No unzip record may exist for the broken archive's path.
        Cursor records = resolver.query(UnZipProvider.getContentUri(), null, "filePath=?", new String[]{bad.getPath()}, null);
        assertEquals(0, records.getCount());
        records.close();
    }
}
