/*
 * Exercises the remote server screens against an FtpTestServer started for each test. It covers
 * adding, renaming and deleting saved servers; browsing a server folder, opening a file, and
 * creating, renaming, moving, sharing and deleting entries; and reusing a recorded local copy.
 * Each test begins with empty server and download tables, a move screen reset to the root, and a
 * server home holding an empty docs folder plus a.txt and b.txt. Robolectric does not launch
 * screens, so each started intent is taken from the application shadow through next or
 * waitForStart and built by hand. Long operations are awaited by polling views, files or provider
 * rows.
 */
package com.ralrilor.app.filemanager.remote;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.SimpleEditActivity;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.RemoteManageActivity;
import com.ralrilor.app.filemanager.ui.activity.RemoteManageBuildActivity;
import com.ralrilor.app.filemanager.ui.activity.RemoteManageContentActivity;
import com.ralrilor.app.filemanager.ui.activity.RemoteManageMoveActivity;
import com.ralrilor.app.filemanager.ui.provider.RemoteDownloadManagerProvider;
import com.ralrilor.app.filemanager.ui.provider.RemoteManagerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Server list and server files against a real FTP server on this machine, driven from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManageTest {
    private File home;
    private FtpTestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        Steps.forgetEarlierTests();
        FakeMediaStore.install();
        // the app's database helper is a process-wide singleton: start each test with no saved rows
        app.getContentResolver().delete(RemoteManagerProvider.getContentUri(), null, null);
        app.getContentResolver().delete(RemoteDownloadManagerProvider.getContentUri(), null, null);
        // the move screen reopens at the folder it listed last, kept in a static that outlives a test
        Field movePath = RemoteManageMoveActivity.class.getDeclaredField("currentPath");
        movePath.setAccessible(true);
        movePath.set(null, "/");
        // The server's home lives under external storage, so write and the File checks see the
        // same folder the server serves.
        home = new File(Environment.getExternalStorageDirectory(), "ftp-home");
        // mkdirs returns true only if it created docs, so the assert fails when the folder already
        // exists.
        assertTrue(new File(home, "docs").mkdirs());
        write("ftp-home/a.txt", "alpha");
        write("ftp-home/b.txt", "bravo");
        // Started last, once its home holds docs, a.txt and b.txt, the three-row listing the
        // browsing tests wait for.
        server = new FtpTestServer(home);
    }

    @After
    public void stopServer() {
        // Stopping frees the listener before the next test starts its own server.
        server.stop();
    }

    /** Home drawer -> server list -> add (empty host and wrong password refused) -> rename -> delete. */
    @Test
    public void addRenameDeleteServer() throws Exception {
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The drawer entry starts the server list, whose intent next takes from the shadow.
        homeActivity.findViewById(R.id.dtv_remote_manage).performClick();
        ActivityController<RemoteManageActivity> list = Robolectric.buildActivity(RemoteManageActivity.class, next(RemoteManageActivity.class)).setup();
        list.get().findViewById(R.id.fab).performClick();
        final RemoteManageBuildActivity build = Robolectric.buildActivity(RemoteManageBuildActivity.class, next(RemoteManageBuildActivity.class)).setup().get();

        ((EditText) build.findViewById(R.id.et_remote_server)).setText("");
        build.findViewById(R.id.tv_sure).performClick();
        assertEquals(app.getString(R.string.remote_server_empty), ShadowToast.getTextOfLatestToast());

        // A wrong password reaches the server and fails the login.
        fillForm(build, "wrong");
        build.findViewById(R.id.tv_sure).performClick();
        // The wait ends when tv_sure is enabled again after the attempt.
        waitFor(() -> build.findViewById(R.id.tv_sure).isEnabled(), 20);
        assertEquals(app.getString(R.string.remote_connection_exception), ShadowToast.getTextOfLatestToast());
        // A failed login saves no row.
        assertEquals(0, countServers());

        fillForm(build, FtpTestServer.PASSWORD);
        build.findViewById(R.id.tv_sure).performClick();
        // With the right password, the form saves the server and finishes.
        waitFor(build::isFinishing, 20);
        assertEquals(1, countServers());

        // Pausing and resuming makes the list reload from the provider and show the new row.
        list.pause().resume();
        RecyclerView rv = list.get().findViewById(R.id.rv_file);
        waitFor(() -> rv.getChildCount() == 1, 20);
        // A long press selects the row, so the rename and delete actions apply to it.
        rv.getChildAt(0).performLongClick();
        list.get().findViewById(R.id.tv_rename).performClick();
        ((EditText) list.get().getDialog().getEditText()).setText("Home box");
        confirmLatestDialog();
        // The rename lands in the displayName column, and the row title shows it too.
        assertEquals("Home box", serverColumn("displayName"));
        assertEquals("Home box", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        Thread.sleep(850);
        rv.getChildAt(0).performLongClick();
        list.get().findViewById(R.id.tv_delete).performClick();
        confirmLatestDialog();
        // Deleting the only server leaves the table empty.
        assertEquals(0, countServers());
    }

    /** Open a saved server, list, open a file, upload from a template, rename, move, delete. */
    @Test
    public void browseAndChangeServerFolder() throws Exception {
        // The row is inserted straight into the provider, skipping the form.
        saveServer();
        RemoteManageActivity list = Robolectric.buildActivity(RemoteManageActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.rv_file)).getChildAt(0).performClick();
        // Tapping the server row starts the content screen, found by polling started intents.
        Intent contentIntent = waitForStart(RemoteManageContentActivity.class);
        ActivityController<RemoteManageContentActivity> contentScreen = Robolectric.buildActivity(RemoteManageContentActivity.class, contentIntent).setup();
        final RemoteManageContentActivity content = contentScreen.get();
        final RecyclerView rv = content.findViewById(R.id.rv_file);
        // The three rows are docs, a.txt and b.txt. The progress bar must also be gone, so the
        // listing is final.
        waitFor(() -> rv.getChildCount() == 3 && !content.isProgressBarShown(), 20);

        shownRow(rv, "a.txt").performClick();
        waitForStart(SimpleEditActivity.class);
        // Downloads land in temp1 under the app's external files folder before the editor opens
        // them.
        File local = new File(content.getExternalFilesDir(null), "temp1/a.txt");
        assertEquals("alpha", read(local));
        // The download is also recorded by file name in the download table.
        assertTrue(hasDownloadRecord("a.txt"));

        content.titleBar.findViewById(R.id.tv_right_sub).performClick();
        // tv_right_sub opens a dialog fragment whose tv_add_txt entry asks for a new text file's
        // name.
        clickInDialogFragment(content, R.id.tv_add_txt);
        setLatestDialogText("notes");
        confirmLatestDialog();
        // The typed name gets .txt appended, so notes becomes notes.txt in the server home.
        waitFor(() -> new File(home, "notes.txt").exists() && !content.isProgressBarShown(), 20);

        Thread.sleep(850);
        longPress(content, rv, "b.txt");
        // Action 4 opens the rename dialog for the selection, as the dialog used below shows.
        content.onAction(null, 4, content.getSelectedItems());
        content.getDialog().getEditText().setText("bravo2");
        confirmLatestDialog();
        // Renaming b.txt to bravo2 gives bravo2.txt, and the old name must be gone from the
        // server.
        waitFor(() -> new File(home, "bravo2.txt").exists() && !new File(home, "b.txt").exists() && !content.isProgressBarShown(), 20);

        Thread.sleep(850);
        waitFor(() -> shownRow(rv, "bravo2.txt") != null, 20);
        longPress(content, rv, "bravo2.txt");
        // Moving bravo2.txt into docs finishes the move screen once it is done.
        final RemoteManageMoveActivity move = moveIntoDocs(content);
        waitFor(() -> new File(home, "docs/bravo2.txt").exists() && move.isFinishing(), 20);

        Thread.sleep(850);
        // Resuming the content screen reloads the root listing after the move.
        contentScreen.pause().resume();
        // docs is listed again, and bravo2.txt no longer appears at the root.
        waitFor(() -> shownRow(rv, "docs") != null && shownRow(rv, "bravo2.txt") == null && !content.isProgressBarShown(), 20);
        longPress(content, rv, "docs");
        content.findViewById(R.id.tv_delete).performClick();
        confirmLatestDialog();
        // The whole folder must vanish, so deleting docs also removes the bravo2.txt inside it.
        waitFor(() -> !new File(home, "docs").exists(), 20);
    }

    /** Several files on the server at once: share and move two files, then delete two files and a folder. */
    @Test
    public void actOnSeveralEntries() throws Exception {
        // Two more files make five rows: docs and a.txt to d.txt.
        write("ftp-home/c.txt", "charlie");
        write("ftp-home/d.txt", "delta");
        saveServer();
        RemoteManageActivity list = Robolectric.buildActivity(RemoteManageActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.rv_file)).getChildAt(0).performClick();
        ActivityController<RemoteManageContentActivity> contentScreen = Robolectric.buildActivity(RemoteManageContentActivity.class, waitForStart(RemoteManageContentActivity.class)).setup();
        final RemoteManageContentActivity content = contentScreen.get();
        final RecyclerView rv = content.findViewById(R.id.rv_file);
        waitFor(() -> rv.getChildCount() == 5 && !content.isProgressBarShown(), 20);

        select(content, rv, "a.txt", "b.txt");
        content.findViewById(R.id.tv_share).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> shared = new ArrayList<>();
        // The intent inside the chooser lists one EXTRA_STREAM URI per selected file, and each is
        // read through the resolver.
        for (Uri uri : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            try (Scanner in = new Scanner(app.getContentResolver().openInputStream(uri))) {
                // Scanner.next reads the first token, which is the whole content of these one-word
                // files.
                shared.add(in.next());
            }
        }
        // The order follows the selection: a.txt, then b.txt.
        assertEquals(Arrays.asList("alpha", "bravo"), shared);

        Thread.sleep(850);
        select(content, rv, "a.txt", "b.txt");
        final RemoteManageMoveActivity move = moveIntoDocs(content);
        // Both files must reach docs before the move screen finishes.
        waitFor(() -> new File(home, "docs/a.txt").exists() && new File(home, "docs/b.txt").exists() && move.isFinishing(), 20);

        Thread.sleep(850);
        contentScreen.pause().resume();
        // After the move, the root shows docs, c.txt and d.txt.
        waitFor(() -> rv.getChildCount() == 3 && !content.isProgressBarShown(), 20);
        select(content, rv, "c.txt", "d.txt", "docs");
        // The long press and two taps select all three entries, a folder among them.
        assertEquals(3, content.getSelectedItems().size());
        content.findViewById(R.id.tv_delete).performClick();
        confirmLatestDialog();
        // home.list is empty only once both files and the docs folder, with the two files moved
        // into it, are gone.
        waitFor(() -> home.list().length == 0, 20);
    }

    /** Toggling to passive mode keeps the port default at the FTP control port 21. */
    @Test
    public void passiveModeKeepsControlPortDefault() {
        RemoteManageBuildActivity build = Robolectric.buildActivity(RemoteManageBuildActivity.class).setup().get();
        // The second child of the radio group holding the active button is the passive choice.
        RadioButton active = build.findViewById(R.id.rb_remote_active);
        ((RadioButton) ((RadioGroup) active.getParent()).getChildAt(1)).performClick();
        assertFalse(active.isChecked());
        // Switching to passive leaves the port field at the FTP control port.
        assertEquals("21", ((EditText) build.findViewById(R.id.et_remote_port)).getText().toString());
    }

    /** A saved server named by an IPv6 address (colons in its name) is renamed in its own row. */
    @Test
    public void renameServerWithIpv6Name() throws Exception {
        ContentValues values = new ContentValues();
        // Only the name and port are stored, which is enough for the list to show and rename the
        // row.
        values.put("serverName", "::1");
        values.put("port", "21");
        app.getContentResolver().insert(RemoteManagerProvider.getContentUri(), values);
        RemoteManageActivity list = Robolectric.buildActivity(RemoteManageActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_file);
        waitFor(() -> rv.getChildCount() == 1, 20);
        rv.getChildAt(0).performLongClick();
        list.findViewById(R.id.tv_rename).performClick();
        ((EditText) list.getDialog().getEditText()).setText("Local box");
        confirmLatestDialog();
        // The new name replaces displayName in that same row.
        assertEquals("Local box", serverColumn("displayName"));
    }

    /** A file whose local copy is recorded with the same size opens at once, with the server gone. */
    @Test
    public void recordedLocalCopyOpensWithoutDownload() throws Exception {
        saveServer();
        RemoteManageActivity list = Robolectric.buildActivity(RemoteManageActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.rv_file)).getChildAt(0).performClick();
        final RemoteManageContentActivity content = Robolectric.buildActivity(RemoteManageContentActivity.class, waitForStart(RemoteManageContentActivity.class)).setup().get();
        final RecyclerView rv = content.findViewById(R.id.rv_file);
        waitFor(() -> rv.getChildCount() == 3 && !content.isProgressBarShown(), 20);
        File local = new File(content.getExternalFilesDir(null), "temp1/a.txt");
        // write takes a path relative to external storage, so the app-files path is made relative
        // to it.
        write(Environment.getExternalStorageDirectory().toPath().relativize(local.toPath()).toString(), "alpha");
        ContentValues values = new ContentValues();
        // remotePath is host:port followed by the folder, here the root.
        values.put("remotePath", server.host + ":" + server.port + "/");
        values.put("fileName", "a.txt");
        // Five bytes matches alpha, the size of a.txt on the server.
        values.put("fileSize", "5");
        values.put("localPath", local.getAbsolutePath());
        app.getContentResolver().insert(RemoteDownloadManagerProvider.getContentUri(), values);
        // With the server down, only the recorded copy can let the editor open.
        server.stop();

        shownRow(rv, "a.txt").performClick();
        waitForStart(SimpleEditActivity.class);
    }

    /**
     * Fills the form with the running server's address, port and user; only the password differs
     * between attempts.
     */
    private void fillForm(RemoteManageBuildActivity build, String password) {
        ((EditText) build.findViewById(R.id.et_remote_server)).setText(server.host);
        ((EditText) build.findViewById(R.id.et_remote_port)).setText(String.valueOf(server.port));
        ((EditText) build.findViewById(R.id.et_remote_user)).setText(FtpTestServer.USER);
        ((EditText) build.findViewById(R.id.et_remote_password)).setText(password);
    }

    /**
     * Inserts a server row with passive mode, UTF-8 names, the root as start folder and plain FTP,
     * matching the server's passive setup.
     */
    private void saveServer() {
        ContentValues values = new ContentValues();
        values.put("serverName", server.host);
        values.put("port", String.valueOf(server.port));
        values.put("username", FtpTestServer.USER);
        values.put("password", FtpTestServer.PASSWORD);
        values.put("charset", "UTF-8");
        values.put("ftpmode", "PASSIVE");
        values.put("remotePath", "/");
        values.put("connectMode", "FTP");
        app.getContentResolver().insert(RemoteManagerProvider.getContentUri(), values);
    }

    private int countServers() {
        try (Cursor c = app.getContentResolver().query(RemoteManagerProvider.getContentUri(), null, null, null, null)) {
            // Counts every saved server row.
            return c.getCount();
        }
    }

    private String serverColumn(String column) {
        try (Cursor c = app.getContentResolver().query(RemoteManagerProvider.getContentUri(), null, null, null, null)) {
            // Reads the column from the first row, and the assert fails when no server is saved.
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }

    private boolean hasDownloadRecord(String name) {
        try (Cursor c = app.getContentResolver().query(RemoteDownloadManagerProvider.getContentUri(), null, "fileName=?", new String[]{name}, null)) {
            // Returns true when at least one download row has that file name.
            return c.moveToFirst();
        }
    }

    /** Bottom bar's Move: opens docs on the move screen and moves the selection there; returns that screen. */
    private RemoteManageMoveActivity moveIntoDocs(RemoteManageContentActivity content) throws Exception {
        content.findViewById(R.id.tv_move).performClick();
        final RemoteManageMoveActivity move = Robolectric.buildActivity(RemoteManageMoveActivity.class, next(RemoteManageMoveActivity.class)).setup().get();
        final RecyclerView folders = move.findViewById(R.id.rv_file);
        // Waits until the move screen has listed the root, where docs appears.
        waitFor(() -> shownRow(folders, "docs") != null && !move.isProgressBarShown(), 20);
        shownRow(folders, "docs").performClick();
        // docs vanishing from the list means the screen now shows the inside of docs, which holds
        // no folder of that name.
        waitFor(() -> shownRow(folders, "docs") == null && !move.isProgressBarShown(), 20);
        // tv_operate_here moves the selection into the folder now shown.
        move.findViewById(R.id.tv_operate_here).performClick();
        return move;
    }

    /** Long-presses the first named row to select it alone, then taps the others to add them. */
    private static void select(RemoteManageContentActivity content, RecyclerView rv, String first, String... more) {
        longPress(content, rv, first);
        // Each extra name is tapped while selection mode is on, adding it, and idle(0) lets the
        // row rebind between taps.
        for (String name : more) {
            shownRow(rv, name).performClick();
            idle(0);
        }
    }

    /** Leaves selection mode, lets the list rebind, then long-presses the row to select it alone. */
    private static void longPress(RemoteManageContentActivity content, RecyclerView rv, String name) {
        content.setMode(0);
        idle(50);
        shownRow(rv, name).performLongClick();
    }

    private static void setLatestDialogText(String text) {
        // The dialog may hold the standard android.R.id.edit field; otherwise, the first EditText
        // found in its window is used.
        View input = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.edit);
        ((EditText) (input != null ? input : findOfType(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class))).setText(text);
    }

    private static void clickInDialogFragment(FragmentActivity activity, int id) {
        // Pending work runs first, so a just-shown dialog fragment is in the fragment list.
        idle(0);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog fragment whose view contains the id is clicked.
            if (fragment instanceof DialogFragment && fragment.getView() != null && fragment.getView().findViewById(id) != null) {
                fragment.getView().findViewById(id).performClick();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no dialog with view " + id);
    }

    private Intent next(Class<?> screen) {
        // Runs pending main-thread work, so the intent started by the last click is recorded.
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // assertOpens fails the test when the intent is for another screen.
        assertOpens(screen, intent);
        return intent;
    }

    private Intent waitForStart(Class<?> screen) throws Exception {
        // A one-element array carries the found intent out of the lambda, which can only capture
        // effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each poll takes the next started intent off the queue, so intents for other screens
            // are dropped while waiting.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        }, 20);
        return started[0];
    }
}
