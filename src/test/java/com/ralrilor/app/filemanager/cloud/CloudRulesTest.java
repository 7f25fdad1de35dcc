/*
 * Robolectric tests of the cloud screens' refusals and error paths, each run against the two local
 * Python servers and seeded folders that CloudTestSupport sets up before every test. A test builds
 * the screen under test, often from the intent CloudActivity just started. It then drives that
 * screen through taps, dialog clicks and name prompts, and polls with waitFor until background
 * loads land. Finally it checks toasts, list contents, result codes, the files in the servers'
 * folders or the rows of CloudProvider. The account table is emptied before each test, so every
 * test that shows an account list first inserts its own rows with addAccountRow.
 */
package com.ralrilor.app.filemanager.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxFilesActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxMoveFilesActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudContentActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.DriveActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.DriveHelper;
import com.ralrilor.app.filemanager.ui.provider.CloudProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ralrilor.app.filemanager.Steps.assertOpens;
import static com.ralrilor.app.filemanager.Steps.closedPort;
import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.Steps.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths of the cloud screens. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest extends CloudTestSupport {

    /**
     * A name of only spaces counts as empty: the prompt must show the file_unable_empty toast, and
     * the Drive host's root must still hold exactly the three seeded entries, which shows that no
     * folder was made.
     */
    @Test
    public void anEmptyFolderNameIsRefusedAndNothingIsCreated() throws Exception {
        CloudContentActivity drive = openDriveRoot();
        drive.titleBar.findViewById(R.id.tv_right_sub).performClick();
        clickInDialog(drive, R.id.tv_add_folder);
        confirm("   ");
        assertEquals(drive.getString(R.string.file_unable_empty), lastToast());
        // File.list promises no order, so the names are sorted before comparing; in String order
        // the uppercase "Docs" comes before the lowercase file names.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), Arrays.asList(sorted(driveRoot.list())));
    }

    /**
     * Opening a.txt first downloads a local copy; a new text file asked for as "a" then clashes
     * with a.txt on the host, so it is created as "a (1).txt" and must come out empty, not with
     * the opened file's bytes.
     */
    @Test
    public void aNewDriveFileNamedLikeAnOpenedOneGetsTheBlankTemplate() throws Exception {
        CloudContentActivity drive = openDriveRoot();
        tap(drive, "a.txt");
        File opened = new File(drive.getExternalFilesDir(null), "temp/a.txt");
        // Waits until the download holds the full "alpha bytes", so the create below runs while a
        // local a.txt exists.
        waitFor(() -> opened.isFile() && read(opened).equals("alpha bytes"));
        drive.titleBar.findViewById(R.id.tv_right_sub).performClick();
        clickInDialog(drive, R.id.tv_add_txt);
        confirm("a");
        File created = new File(driveRoot, "a (1).txt");
        // Four names means the new file has joined Docs, a.txt and b.txt in the list.
        waitFor(() -> created.isFile() && names(drive).size() == 4);
        assertEquals("", read(created));
    }

    /**
     * The Drive root URL is pointed at a port with no listener, so the call made after an account
     * is picked fails; DriveActivity must show network_error and finish without RESULT_OK, and
     * CloudActivity, handed that result, keeps its list empty.
     */
    @Test
    public void aDriveSignInThatCannotReachTheServerAddsNoAccount() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(DriveHelper.PREF_ROOT_URL, "http://127.0.0.1:" + closedPort() + "/").commit();
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        cloud.findViewById(R.id.tv_google_drive).performClick();
        // CloudActivity starts DriveActivity for a result; the same intent builds DriveActivity
        // here and later routes its result back to CloudActivity.
        ShadowActivity.IntentForResult toDrive = shadowOf(cloud).getNextStartedActivityForResult();
        DriveActivity drive = Robolectric.buildActivity(DriveActivity.class, toDrive.intent).setup().get();
        // Answers the account chooser that DriveActivity started with RESULT_OK and the account
        // name, which starts the call to the unreachable server.
        shadowOf(drive).receiveResult(shadowOf(drive).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitFor(drive::isFinishing);
        assertEquals(drive.getString(R.string.network_error), lastToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
        // Delivers DriveActivity's real result code and data to CloudActivity, as the framework
        // does once it finishes.
        shadowOf(cloud).receiveResult(toDrive.intent, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        assertEquals(0, list(cloud).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.ll_empty).getVisibility());
    }

    /**
     * Setup clears AuthActivity.result, so after the pause and resume the auth screen must be
     * finishing with RESULT_CANCELED and hand back no token.
     */
    @Test
    public void aDropboxSignInWithoutATokenReturnsNothing() throws Exception {
        ActivityController<DropBoxAuthActivity> auth = Robolectric.buildActivity(DropBoxAuthActivity.class).setup();
        Thread.sleep(600);
        auth.pause().resume();
        assertTrue(auth.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth.get()).getResultCode());
    }

    /**
     * The Dropbox server is started with TOKEN only, so a row carrying a different token is turned
     * away; the file list must show the network_error toast, no entries and the tv_empty view.
     */
    @Test
    public void aRejectedDropboxTokenShowsTheNetworkErrorAndAnEmptyList() throws Exception {
        addAccountRow("Someone", "revoked-token", "999", 1);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        tap(cloud, "Someone");
        // Built from the intent CloudActivity started for the tapped row, so the activity gets the
        // extras chosen for that account.
        DropBoxFilesActivity dropbox = Robolectric.buildActivity(DropBoxFilesActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        waitFor(() -> dropbox.getString(R.string.network_error).equals(lastToast()));
        assertEquals(0, names(dropbox).size());
        assertEquals(View.VISIBLE, dropbox.findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * Docs/b.txt already exists on the Dropbox host, so moving /b.txt into Docs must fail: the
     * picker shows file_move_failed, stays open, and the root's b.txt keeps its seeded bytes.
     */
    @Test
    public void aDropboxMoveOntoAnExistingNameFailsAndKeepsThePickerOpen() throws Exception {
        Files.write(new File(dropboxRoot, "Docs/b.txt").toPath(), "older".getBytes(StandardCharsets.UTF_8));
        // Only the name and the id are set; the id is the file's path on the host, here "/b.txt".
        DocumentInfo b = new DocumentInfo();
        b.displayName = "b.txt";
        b.documentId = "/b.txt";
        DropBoxMoveFilesActivity picker = Robolectric.buildActivity(DropBoxMoveFilesActivity.class,
                new Intent(app(), DropBoxMoveFilesActivity.class).putExtra("token", TOKEN)
                        .putParcelableArrayListExtra("info", new ArrayList<>(Collections.singletonList(b)))).setup().get();
        // Three rows are the seeded root; after tapping Docs its single row is the b.txt written
        // above.
        waitFor(() -> list(picker).getAdapter().getItemCount() == 3);
        tap(picker, "Docs");
        waitFor(() -> list(picker).getAdapter().getItemCount() == 1);
        // Asks to move the chosen file into the folder now shown, Docs.
        picker.findViewById(R.id.tv_operate_here).performClick();
        waitFor(() -> picker.getString(R.string.file_move_failed).equals(lastToast()));
        assertFalse(picker.isFinishing());
        assertEquals("beta bytes", read(new File(dropboxRoot, "b.txt")));
    }

    /**
     * After sort action 2 the names must read Docs, a.txt, b.txt, and tapping Docs must still open
     * that folder; tap finds rows by title, so it follows Docs wherever sorting put it.
     */
    @Test
    public void aSortedDropboxListOpensTheTappedFolder() throws Exception {
        // Docs gets one file, so opening it yields the single known entry inner.txt.
        java.nio.file.Files.write(new java.io.File(dropboxRoot, "Docs/inner.txt").toPath(), new byte[]{1});
        addAccountRow("Stand-in User", TOKEN, "12345", 1);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        tap(cloud, "Stand-in User");
        DropBoxFilesActivity dropbox = Robolectric.buildActivity(DropBoxFilesActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        waitFor(() -> names(dropbox).size() == 3);
        dropbox.onActionSelected(2);
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), names(dropbox));
        tap(dropbox, "Docs");
        waitFor(() -> names(dropbox).equals(Collections.singletonList("inner.txt")));
    }

    /**
     * Runs one account list through three actions: action 6 answered with "work" renames the
     * Google row, changing both its title and path. Action 3 opens properties, whose tv_open
     * starts DropBoxFilesActivity. Action 1 confirmed without text deletes the renamed row. After
     * each change both the provider rows and the visible names are compared.
     */
    @Test
    public void renamingOpeningFromPropertiesAndRemovingAnAccount() throws Exception {
        addAccountRow("alice", ACCOUNT, ACCOUNT, 0);
        addAccountRow("Stand-in User", TOKEN, "12345", 1);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // No view is passed; the action gets the item looked up by its display name.
        cloud.onAction(null, 6, Collections.singletonList(item(cloud, "alice")));
        confirm("work");
        assertEquals(Arrays.asList("Stand-in User|net://Stand-in User@dropbox/", "work|net://work@googledrive/"), rows());
        assertEquals(Arrays.asList("Stand-in User", "work"), names(cloud));

        // The properties' open button opens the account in its own browser.
        cloud.onAction(null, 3, Collections.singletonList(item(cloud, "Stand-in User")));
        clickInDialog(cloud, R.id.tv_open);
        assertOpens(DropBoxFilesActivity.class, shadowOf(cloud).getNextStartedActivity());

        cloud.onAction(null, 1, Collections.singletonList(item(cloud, "work")));
        // Null confirms the open prompt without typing anything.
        confirm(null);
        assertEquals(Collections.singletonList("Stand-in User|net://Stand-in User@dropbox/"), rows());
        assertEquals(Collections.singletonList("Stand-in User"), names(cloud));
    }

    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(CloudProvider.getContentUri(), null, null, null, "title")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("title")) + "|" + cursor.getString(cursor.getColumnIndex("path")));
            }
        }
        return rows;
    }

    /**
     * Sorts the array in place and returns that same array, ready to compare against a fixed list.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
