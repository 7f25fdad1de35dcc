package com.ralrilor.app.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.net.NetBase;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;
import com.ralrilor.app.filemanager.view.BottomAction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests take on the app's screens and storage, shared by the test classes. */
public final class Steps {
    private Steps() {
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clears the app's task flags an earlier test may have left set in the shared sandbox: a delete
     * or extraction whose end that test never saw blocks "back", deletes and extractions.
     */
    public static void forgetEarlierTests() {
        BottomAction.DeleteTask.running = false;
        ExtractTask.extractFinished = true;
    }

    /** The text of a TextView of the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A port on this machine where nothing listens. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper by steps of idleMillis until the condition holds (background work runs on real threads). */
    public static void waitFor(Callable<Boolean> condition, long idleMillis) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle(idleMillis);
        }
        assertTrue("condition not reached; last toast: " + ShadowToast.getTextOfLatestToast(), condition.call());
    }

    /** Writes a file under external storage. */
    public static File write(String relativePath, byte[] content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    public static File write(String relativePath, String text) throws IOException {
        return write(relativePath, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the backend stand-in (stubs/backend) over the data folder on a free port and points the app at it. */
    public static Process startBackend(File data) throws IOException {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendServer.java", "0", data.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        while (line != null && !line.contains("listening")) line = out.readLine();
        assertNotNull("the backend did not start", line);
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        System.setProperty(NetBase.API_URL_SETTING, line.replaceAll(".*(http://localhost:\\d+).*", "$1"));
        return server;
    }

    public static void assertOpens(Class<?> screen, Intent intent) {
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The screen the app started from this one (or from the application), built, shown and idled. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertOpens(screen, intent);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(500);
        return activity;
    }

    /** The first shown view of that type under view. */
    public static <T> T findOfType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findOfType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view with exactly that text under view. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing text, or the nearest parent that takes taps. */
    public static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    /** The shown row of the list whose tv_title reads name, or null while none does (no scrolling). */
    public static View shownRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs what is due on the main looper, taps the positive button of the latest alert dialog, runs what is due again. */
    public static void confirmLatestDialog() {
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Types input into the latest alert dialog's text field, then confirms it as confirmLatestDialog does. */
    public static void confirmLatestDialog(String input) {
        idle(0);
        findOfType(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.widget.EditText.class).setText(input);
        confirmLatestDialog();
    }

    /** The file list of a screen: the selection screen's adapter's, else the rv_file list. */
    public static RecyclerView list(Activity activity) {
        if (activity instanceof SelectActivity) {
            SelectActivity select = (SelectActivity) activity;
            return select.getAdapter() == null ? null : select.getAdapter().getRecyclerView();
        }
        return activity.findViewById(R.id.rv_file);
    }

    /** The names the screen's file list holds. */
    public static List<String> names(Activity activity) {
        ComnAdapter<?> adapter = null;
        if (activity instanceof SelectActivity) {
            adapter = ((SelectActivity) activity).getAdapter();
        } else if (list(activity) != null) {
            adapter = (ComnAdapter<?>) list(activity).getAdapter();
        }
        List<String> names = new ArrayList<>();
        if (adapter != null) {
            for (Object item : adapter.getItems()) {
                names.add(item instanceof DocumentInfo ? ((DocumentInfo) item).displayName : ((File) item).getName());
            }
        }
        return names;
    }

    /** The list row showing the name, scrolled into view. */
    public static View row(Activity activity, String name) {
        list(activity).scrollToPosition(names(activity).indexOf(name));
        idle(900);
        View view = findText(activity.getWindow().getDecorView(), name);
        assertNotNull("no row shows " + name, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }
}
