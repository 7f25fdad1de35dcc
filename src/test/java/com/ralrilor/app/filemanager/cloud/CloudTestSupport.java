/*
 * Fixture behind the cloud tests. Before each test it seeds two folders on the emulated external
 * storage and starts one Python server over each. It then points the app's preferences at the
 * servers' ports, adds a Google account, grants permissions and clears process-wide state left by
 * earlier tests; after each test it kills the servers. The static helpers act as a user would:
 * they build activities from the intents the app starts, find rows and dialog views by title or
 * id, fill and confirm prompts, and poll until background loads finish.
 */
package com.ralrilor.app.filemanager.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudActivity;
import com.ralrilor.app.filemanager.ui.activity.googledrive.CloudContentActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropboxClientHolder;
import com.ralrilor.app.filemanager.ui.activity.googledrive.DriveHelper;
import com.ralrilor.app.filemanager.ui.provider.CloudProvider;
import com.ralrilor.app.filemanager.ui.provider.FileManagerDbHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.ralrilor.app.filemanager.Steps.names;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the two host stand-ins (stubs/drive_server.py, stubs/dropbox_server.py) on 127.0.0.1 for
 * each test, each over its own folder holding a folder "Docs" and two files, and points the app's
 * settings at them; plus the few steps a user takes on the cloud screens.
 */
public abstract class CloudTestSupport {
    /**
     * Google account added to AccountManager in setup; openDriveRoot also uses it as the Drive
     * row's authority and root id.
     */
    static final String ACCOUNT = "alice@example.com";
    /**
     * Passed to the Dropbox server with --token; rows carrying any other token are expected to be
     * refused.
     */
    static final String TOKEN = "standin-dropbox-token";
    /**
     * Each process started by start, recorded so stopServers can end every one, even after a
     * failing test.
     */
    final List<Process> servers = new ArrayList<>();
    /**
     * Folders the servers serve; tests read and write them directly to see what a screen did on
     * the host.
     */
    File driveRoot;
    File dropboxRoot;
    int dropboxPort;

    @Before
    public void startServers() throws Exception {
        File base = Environment.getExternalStorageDirectory();
        // seed asserts that mkdirs creates Docs, so neither folder may exist yet when a test
        // begins.
        driveRoot = seed(new File(base, "drive-host"));
        dropboxRoot = seed(new File(base, "dropbox-host"));
        int drivePort = start("drive_server.py", driveRoot);
        // Arguments after the root go to the script unchanged; only the Dropbox server gets TOKEN.
        dropboxPort = start("dropbox_server.py", dropboxRoot, "--token", TOKEN);
        // The Drive URL is stored with a trailing slash and the Dropbox URL without one, each
        // exactly as built here; commit writes them before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(DriveHelper.PREF_ROOT_URL, "http://127.0.0.1:" + drivePort + "/")
                .putString(DropboxClientHolder.PREF_API_URL, "http://127.0.0.1:" + dropboxPort).commit();
        // The device holds the Google account the picker offers.
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app()).grantPermissions("android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Opening a downloaded file registers it with the media store.
        FakeMediaStore.install();
        // Process-wide holders survive from one test to the next, the accounts database too.
        FileManagerDbHelper.getInstance(app()).getWritableDatabase().delete("cloud", null, null);
        // Clearing the shared Dropbox client and the last auth result keeps a token from an
        // earlier test out of this one.
        DropboxClientHolder.client = null;
        AuthActivity.result = null;
        Steps.forgetEarlierTests();
    }

    @After
    public void stopServers() {
        // destroy ends each server; the method does not wait for the process to exit.
        for (Process server : servers) {
            server.destroy();
        }
    }

    /**
     * Builds the layout every test expects: an empty Docs folder plus a.txt and b.txt with known
     * UTF-8 text, so a root listing shows three entries.
     */
    private static File seed(File root) throws Exception {
        assertTrue(new File(root, "Docs").mkdirs());
        Files.write(new File(root, "a.txt").toPath(), "alpha bytes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "b.txt").toPath(), "beta bytes".getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /**
     * Runs python3 stubs/<script> --root <folder> plus extras and blocks on the server's first
     * stdout line, which must read "PORT n"; n is returned, e.g. "PORT 41234" gives 41234.
     */
    private int start(String script, File root, String... extra) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/" + script, "--root", root.getPath()));
        command.addAll(Arrays.asList(extra));
        // stderr is discarded so an unread error pipe can never fill and stall the server.
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Recorded before the port is read, so a server that fails to start is still destroyed
        // after the test.
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue("server did not start: " + line, line != null && line.startsWith("PORT "));
        // substring(5) skips the "PORT " prefix; trim drops trailing whitespace before parsing.
        return Integer.parseInt(line.substring(5).trim());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        Steps.idle(50);
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        Steps.waitFor(cond, 50);
    }

    /** Opens alice's Drive from the cloud list and waits for the root's three entries. */
    static CloudContentActivity openDriveRoot() throws Exception {
        addAccountRow("alice", ACCOUNT, ACCOUNT, 0);
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        tap(cloud, "alice");
        CloudContentActivity drive = Robolectric.buildActivity(CloudContentActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        // Three names are the seeded Docs, a.txt and b.txt, so the root listing has arrived.
        waitFor(() -> names(drive).size() == 3);
        return drive;
    }

    /** A cloud account row as CloudActivity stores it after a sign-in. */
    static void addAccountRow(String title, String authority, String rootId, int flags) {
        ContentValues values = new ContentValues();
        // The timestamp is stored in seconds, not milliseconds.
        values.put("lastModified", System.currentTimeMillis() / 1000);
        values.put("path", "net://" + title + (flags == 1 ? "@dropbox/" : "@googledrive/"));
        values.put("title", title);
        values.put("authority", authority);
        values.put("root_id", rootId);
        values.put("flags", flags);
        app().getContentResolver().insert(CloudProvider.getContentUri(), values);
    }

    /**
     * Measures and lays the list out at 480 by 4000 pixels before returning it, so RecyclerView
     * binds rows and findViewHolderForAdapterPosition has holders to return; without a layout pass
     * there are none.
     */
    static RecyclerView list(FragmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_file);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Returns the adapter item whose display name matches exactly, or fails the test listing the
     * current names; every item is cast to DocumentInfo, so the adapter must hold only those.
     */
    static DocumentInfo item(SelectActivity activity, String name) {
        for (Object item : activity.getAdapter().getItems()) {
            if (name.equals(((DocumentInfo) item).displayName)) {
                return (DocumentInfo) item;
            }
        }
        throw new AssertionError("no item " + name + " in " + names(activity));
    }

    /**
     * Clicks the first row whose tv_title equals the name exactly, then idles so the click's work
     * runs; the loop needs a holder for each position up to the count, which the 4000-pixel layout
     * gives a short list.
     */
    static void tap(FragmentActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = row.findViewById(R.id.tv_title);
            if (name.equals(title.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks a view of the dialog fragment (ComnDialog) the activity shows. */
    static void clickInDialog(FragmentActivity activity, int id) {
        // Idles first so a dialog fragment shown by the previous step is attached and has its
        // views.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped; the first fragment whose view holds the id
            // takes the click.
            View view = fragment.getView() == null ? null : fragment.getView().findViewById(id);
            if (view != null) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog view " + id);
    }

    /** Types into the name prompt that is open (if text is not null) and confirms it. */
    static void confirm(String text) {
        idle();
        // Only the most recent AlertDialog is used, so any older prompt still open is ignored.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no prompt open", dialog);
        if (text != null) {
            // The EditText is found by type anywhere in the dialog's window, so the prompt's own
            // view ids do not matter.
            EditText input = Steps.findOfType(dialog.getWindow().getDecorView(), EditText.class);
            assertNotNull("prompt has no input", input);
            input.setText(text);
        }
        // The positive button confirms, whether or not text was typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Text of the most recently shown toast, which tests compare against string resources.
     */
    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

}
