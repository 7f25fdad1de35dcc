/*
 * Drives the category lists, archive extraction and the descriptor pipe helper through real app
 * screens built by Robolectric. setUp fills the media table served by FakeMediaStore with five
 * files, including a zip built in memory, and registers two packages, one of them flagged as
 * system. The static helpers home, open, idle and waitFor are shared with DocumentRulesTest, which
 * runs this setUp itself. Most tests tap a visible label, take the intent the tapped screen
 * started, build the DocumentActivity from it and then assert on the names its list shows.
 */
package com.ralrilor.app.filemanager;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;

import com.github.quaveto.libaums.storageprovider.pipe.ParcelFileDescriptorUtil;
import com.ralrilor.app.filemanager.ui.activity.ComnFileOperateActivity;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.ralrilor.app.filemanager.Steps.findText;
import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.Steps.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Category lists, archives and the pipe helper, run from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    /**
     * The seeded archive. The extraction test reads it to find the folder that should appear next
     * to it.
     */
    File zip;

    @Before
    public void setUp() throws Exception {
        // The Steps preparation runs before install. install empties the static row list, which
        // would otherwise still hold the rows added by an earlier test.
        Steps.grantStorage();
        Steps.forgetEarlierTests();
        FakeMediaStore.install();
        // The media_type values are 1 image, 2 audio and 3 video, as FakeMediaStore.typeOf maps
        // them. The text file and the zip below use 0, so typed queries such as images/media skip
        // them and only external/file queries return them.
        FakeMediaStore.add("DCIM/cat.jpg", "image/jpeg", 1, new byte[]{1, 2, 3});
        FakeMediaStore.add("Music/song.mp3", "audio/mpeg", 2, new byte[]{4, 5});
        FakeMediaStore.add("Movies/clip.mp4", "video/mp4", 3, new byte[]{6});
        FakeMediaStore.add("Documents/notes.txt", "text/plain", 0, "hello".getBytes());
        zip = FakeMediaStore.add("Download/photos.zip", "application/zip", 0, zipBytes());
        // With flags 0 this package belongs in the installed-apps tab. FLAG_SYSTEM on the next one
        // places it in the system tab.
        installApp("com.example.notes", "Notes", 0);
        installApp("com.example.system", "Sys", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * The archive has two entries, one inside a folder "a/". Extraction therefore has to create a
     * directory, and the texts "one" and "two" are what the tests read back afterwards.
     */
    static byte[] zipBytes() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("a/one.txt"));
            out.write("one".getBytes());
            out.putNextEntry(new ZipEntry("two.txt"));
            out.write("two".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * The package manager reports a package whose sourceDir points to an empty apk file on
     * external storage. Its label is a non-localized string, so lists show "Notes" or "Sys"
     * without any string resource.
     */
    static void installApp(String pkg, String label, int flags) throws IOException {
        File apk = new File(Environment.getExternalStorageDirectory(), "apks/" + pkg + ".apk");
        // The apks folder does not exist in fresh storage. Without mkdirs, the FileOutputStream
        // below would throw FileNotFoundException.
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        // Uses the same bound of 600 that waitFor uses in this class. StartJobsTest uses shorter
        // bounds.
        Steps.idle(600);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Steps.waitFor(condition, 600);
    }

    static DocumentActivity open(Intent intent) throws Exception {
        // Failing here gives a clear assertion when the tapped view started nothing, instead of a
        // failure deeper inside buildActivity.
        assertNotNull(intent);
        final DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        // The list fills after setup returns. open only returns once names reports at least one
        // entry.
        waitFor(() -> !names(activity).isEmpty());
        return activity;
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    @Test
    public void homeShortcutsListEachCategory() throws Exception {
        // Each pair is a string resource id, whose text is tapped on the home screen, and a name
        // the opened list must contain.
        Object[][] shortcuts = {{R.string.audio, "song.mp3"}, {R.string.video, "clip.mp4"}, {R.string.apps, "Notes"},
                {R.string.download, "photos.zip"}, {R.string.storage_file, "notes.txt"}};
        HomeActivity home = home();
        DocumentActivity list = null;
        for (Object[] shortcut : shortcuts) {
            tapText(home.getWindow().getDecorView(), home.getString((Integer) shortcut[0]));
            // getNextStartedActivity consumes the intent. Each loop pass therefore sees only the
            // activity its own tap started.
            list = open(shadowOf(home).getNextStartedActivity());
            assertTrue(shortcut[1] + " in " + names(list), names(list).contains(shortcut[1]));
        }
        // tapping a document opens it
        tapText(list.getWindow().getDecorView(), "notes.txt");
        assertNotNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void categoryListsShowTheirFilesAfterRotation() throws Exception {
        HomeActivity home = home();
        for (Object[] shortcut : new Object[][]{{R.string.audio, "song.mp3"}, {R.string.storage_file, "notes.txt"}}) {
            tapText(home.getWindow().getDecorView(), home.getString((Integer) shortcut[0]));
            // An ActivityController is kept, not just the activity, so that the list can be
            // recreated as on rotation.
            ActivityController<DocumentActivity> list = Robolectric.buildActivity(DocumentActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup();
            idle();
            list.recreate();
            // list.get() is evaluated again on every poll, so the text is searched in the
            // recreated instance.
            waitFor(() -> findText(list.get().getWindow().getDecorView(), (String) shortcut[1]) != null);
        }
    }

    @Test
    public void uncompressTileExtractsAZipAndOpensItsFolder() throws Exception {
        HomeActivity home = home();
        ((ViewPager) home.findViewById(R.id.vp_pager)).setCurrentItem(2);
        idle();
        home.findViewById(R.id.ll_file_uncompress).performClick();
        idle();
        DocumentActivity list = open(shadowOf(home).getNextStartedActivity());
        // The compress category must list exactly one entry, the seeded zip.
        assertEquals("[photos.zip]", names(list).toString());

        // tap the archive: the property dialog offers to uncompress, the unzip dialog picks the
        // same-name folder
        tapText(list.getWindow().getDecorView(), "photos.zip");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_open).performClick();
        idle();
        Dialog unzip = ShadowDialog.getLatestDialog();
        unzip.findViewById(R.id.tv_sure).performClick();
        // The folder takes the archive's name without ".zip" and sits in the same Download folder.
        File target = new File(zip.getParent(), "photos");
        waitFor(() -> new File(target, "a/one.txt").isFile());
        // The static flag marks the end of the task. Waiting for it ensures two.txt is complete
        // before it is read, not just that a/one.txt exists.
        waitFor(() -> com.ralrilor.app.filemanager.ui.task.ExtractTask.extractFinished);
        assertEquals("two", IOUtils.toString(new File(target, "two.txt").toURI(), "UTF-8"));

        // tapped again (later than the list's 800 ms tap throttle), the extracted archive opens its folder
        Thread.sleep(900);
        tapText(list.getWindow().getDecorView(), "photos.zip");
        // peek leaves the intent in place while polling, so the get on the next line still returns
        // it.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent look = shadowOf(list).getNextStartedActivity();
        assertEquals(ComnFileOperateActivity.class.getName(), look.getComponent().getClassName());
        assertEquals(target.getPath(), look.getStringExtra("look_file_path"));
    }

    @Test
    public void pipeHelperStreamsIntoADescriptor() throws Exception {
        // pipeFrom returns the read side at once. A separate thread copies the stream into it.
        ParcelFileDescriptor pfd = ParcelFileDescriptorUtil.pipeFrom(new ByteArrayInputStream("piped".getBytes()));
        // Robolectric's pipe is a file: read once the transfer thread has written and closed it
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The transfer thread is found by its name and joined for at most 5000 ms. If no such
            // thread exists, the read below starts immediately.
            if ("ParcelFileDescriptor Transfer Thread".equals(thread.getName())) thread.join(5000);
        }
        // The AutoCloseInputStream also closes the descriptor when the stream is closed.
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            assertEquals("piped", IOUtils.toString(in, "UTF-8"));
        }
    }
}
