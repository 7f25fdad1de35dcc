/*
 * Runs the cloud screens through Robolectric, which does not launch activities on its own. Each
 * test reads the intent a screen started, builds that activity from it and hands the finished
 * screen's result back with receiveResult. Account setup, the two servers, their folders on disk
 * and helpers such as tap, confirm and item come from CloudTestSupport. One shared routine covers
 * opening, creating, renaming, moving and deleting, and both the Drive and the Dropbox browser
 * test run it with their own root folder and move picker. The cancelled-share test freezes and
 * resumes the first server process with Unix signals to control when it answers.
 */
package com.ralrilor.app.filemanager.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.dropbox.core.android.AuthActivity;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxFilesActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxMoveFilesActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudContentActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudMoveActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.DriveActivity;
import com.ralrilor.app.filemanager.view.BottomActionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.ralrilor.app.filemanager.Steps.assertOpens;
import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.Steps.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud tests run from the app's own screens against the Drive and Dropbox stand-in servers; each
 * change is checked in the server's folder on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest extends CloudTestSupport {

    @Test
    public void addsADriveAndADropboxAccountFromTheHomeDrawer() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.dtv_cloud_storage).performClick();
        Intent toCloud;
        // The drawer click may start other screens first, so intents are skipped until one names
        // CloudActivity.
        do {
            toCloud = shadowOf(app()).getNextStartedActivity();
        } while (toCloud != null && !CloudActivity.class.getName().equals(toCloud.getComponent().getClassName()));
        assertOpens(CloudActivity.class, toCloud);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class, toCloud).setup().get();
        // The list starts empty, so no account exists before this test adds one.
        assertEquals(0, list(cloud).getAdapter().getItemCount());

        // Google Drive: the empty screen's shortcut, the account picker, then the check of the root.
        cloud.findViewById(R.id.tv_google_drive).performClick();
        ShadowActivity.IntentForResult toDrive = shadowOf(cloud).getNextStartedActivityForResult();
        assertOpens(DriveActivity.class, toDrive.intent);
        DriveActivity drive = Robolectric.buildActivity(DriveActivity.class, toDrive.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(drive).getNextStartedActivityForResult();
        // The account picker's result carries only the chosen account name.
        shadowOf(drive).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // DriveActivity finishes on its own once it has checked the root. Its result code and
        // intent are then forwarded to the cloud screen.
        waitFor(drive::isFinishing);
        shadowOf(cloud).receiveResult(toDrive.intent, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        assertEquals(Collections.singletonList("alice"), names(cloud));

        // Dropbox: the add button, the service picker, the SDK's sign-in and the stand-in's page.
        cloud.findViewById(R.id.fab).performClick();
        clickInDialog(cloud, R.id.add_cloud_dropbox);
        ShadowActivity.IntentForResult toAuth = shadowOf(cloud).getNextStartedActivityForResult();
        assertOpens(DropBoxAuthActivity.class, toAuth.intent);
        ActivityController<DropBoxAuthActivity> auth = Robolectric.buildActivity(DropBoxAuthActivity.class, toAuth.intent).setup();
        // DropBoxAuthActivity starts the SDK's AuthActivity, which the test builds from that
        // started intent.
        ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(auth.get()).getNextStartedActivity()).setup();
        idle();
        // The SDK then starts a view intent for the sign-in page. The path and query of that page
        // are replayed against the local Dropbox port.
        Uri page = shadowOf(signIn.get()).getNextStartedActivity().getData();
        // The test is the browser: it opens the sign-in page on the stand-in and follows its redirect.
        HttpURLConnection browser = (HttpURLConnection) new URL("http://127.0.0.1:" + dropboxPort
                + page.getPath() + "?" + page.getEncodedQuery()).openConnection();
        // Redirects are not followed, so the Location header can be read and handed back to the
        // sign-in activity as the browser's return.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        Thread.sleep(600);
        // Pausing and resuming the auth screen plays the return from sign-in. The test then waits
        // for it to finish and forwards its result.
        auth.pause().resume();
        waitFor(auth.get()::isFinishing);
        shadowOf(cloud).receiveResult(toAuth.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        // Both accounts are listed now, with the Dropbox row before the Drive row.
        assertEquals(Arrays.asList("Stand-in User", "alice"), names(cloud));
        assertEquals(2, list(cloud).getAdapter().getItemCount());
    }

    @Test
    public void browsesOpensCreatesRenamesMovesAndDeletesOnGoogleDrive() throws Exception {
        addAccountRow("alice", ACCOUNT, ACCOUNT, 0);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        tap(cloud, "alice");
        Intent toContent = shadowOf(cloud).getNextStartedActivity();
        assertOpens(CloudContentActivity.class, toContent);
        CloudContentActivity drive = Robolectric.buildActivity(CloudContentActivity.class, toContent).setup().get();
        // The listing loads in the background, so the test waits for all three entries before
        // checking their order.
        waitFor(() -> names(drive).size() == 3);
        // Drive lists the folder first, while the Dropbox test expects it last, so the two
        // expected orders differ.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), names(drive));

        opensCreatesRenamesMovesAndDeletes(drive, driveRoot, CloudMoveActivity.class);
    }

    @Test
    public void aCancelledDriveShareDownloadsNoFurtherFile() throws Exception {
        CloudContentActivity drive = openDriveRoot();
        // the host answers only after the user has closed the progress dialog during the first file
        signal("-STOP");
        ((BottomActionView.ActionListener) drive).onAction(null, 7, Arrays.asList(item(drive, "a.txt"), item(drive, "b.txt")));
        File temp = new File(drive.getExternalFilesDir(null), "temp");
        waitFor(() -> new File(temp, "a.txt").exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.progress_close).performClick();
        signal("-CONT");
        // Waiting for an idle executor means no queued task is left that could still create b.txt.
        waitFor(() -> new File(temp, "a.txt").length() > 0 && drive.executor.getActiveCount() == 0);
        assertFalse(new File(temp, "b.txt").exists());
    }

    private void signal(String which) throws Exception {
        // Sends the signal to the process with kill through sh, and waits for the command to exit
        // so the signal has landed before the next step.
        new ProcessBuilder("sh", "-c", "kill " + which + " " + servers.get(0).pid()).start().waitFor();
    }

    @Test
    public void browsesOpensCreatesRenamesMovesAndDeletesOnDropbox() throws Exception {
        addAccountRow("Stand-in User", TOKEN, "12345", 1);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        tap(cloud, "Stand-in User");
        Intent toFiles = shadowOf(cloud).getNextStartedActivity();
        assertOpens(DropBoxFilesActivity.class, toFiles);
        DropBoxFilesActivity dropbox = Robolectric.buildActivity(DropBoxFilesActivity.class, toFiles).setup().get();
        waitFor(() -> names(dropbox).size() == 3);
        assertEquals(Arrays.asList("a.txt", "b.txt", "Docs"), names(dropbox));

        opensCreatesRenamesMovesAndDeletes(dropbox, dropboxRoot, DropBoxMoveFilesActivity.class);
    }

    /** The steps of the Drive and Dropbox tests in a cloud folder browser over the server's folder root. */
    private static void opensCreatesRenamesMovesAndDeletes(SelectActivity browser, File root,
                                                           Class<? extends Activity> picker) throws Exception {
        tap(browser, "a.txt");
        File opened = new File(browser.getExternalFilesDir(null), "temp/a.txt");
        // Opening a file downloads it to temp under the app's external files directory; the test
        // waits for its full contents.
        waitFor(() -> opened.isFile() && read(opened).equals("alpha bytes"));

        browser.titleBar.findViewById(R.id.tv_right_sub).performClick();
        clickInDialog(browser, R.id.tv_add_folder);
        confirm("New");
        waitFor(() -> new File(root, "New").isDirectory() && names(browser).contains("New"));

        browser.titleBar.findViewById(R.id.tv_right_sub).performClick();
        clickInDialog(browser, R.id.tv_add_txt);
        // The typed name "notes" becomes notes.txt on the server, so the new text file gets a .txt
        // extension.
        confirm("notes");
        waitFor(() -> new File(root, "notes.txt").isFile() && names(browser).contains("notes.txt"));

        BottomActionView.ActionListener actions = (BottomActionView.ActionListener) browser;
        // Action 4 renames. Typing "alpha" gives alpha.txt, so the extension is kept, and the old
        // name must be gone from disk.
        actions.onAction(null, 4, Collections.singletonList(item(browser, "a.txt")));
        confirm("alpha");
        waitFor(() -> names(browser).contains("alpha.txt"));
        assertEquals("alpha bytes", read(new File(root, "alpha.txt")));
        assertFalse(new File(root, "a.txt").exists());

        // action 2 opens the folder picker; the user enters Docs and taps "move here"
        actions.onAction(null, 2, new ArrayList<>(Collections.singletonList(item(browser, "b.txt"))));
        ShadowActivity.IntentForResult toPicker = shadowOf(browser).getNextStartedActivityForResult();
        assertOpens(picker, toPicker.intent);
        FragmentActivity target = (FragmentActivity) Robolectric.buildActivity(picker, toPicker.intent).setup().get();
        // More than three rows means the picker has loaded the changed root: Docs, New, notes.txt,
        // alpha.txt and b.txt.
        waitFor(() -> list(target).getAdapter().getItemCount() > 3);
        tap(target, "Docs");
        // Docs is empty on the server, so zero rows shows the picker has entered it.
        waitFor(() -> list(target).getAdapter().getItemCount() == 0);
        target.findViewById(R.id.tv_operate_here).performClick();
        waitFor(target::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(target).getResultCode());
        // The browser gets RESULT_OK with no data, and the moved file must then be under Docs on
        // disk.
        shadowOf(browser).receiveResult(toPicker.intent, Activity.RESULT_OK, null);
        assertEquals("beta bytes", read(new File(root, "Docs/b.txt")));
        waitFor(() -> !names(browser).contains("b.txt"));

        actions.onAction(null, 1, Collections.singletonList(item(browser, "notes.txt")));
        // Action 1 deletes. Its dialog is confirmed without typing, and the file must leave both
        // the disk and the list.
        confirm(null);
        waitFor(() -> !new File(root, "notes.txt").exists() && !names(browser).contains("notes.txt"));
    }
}
