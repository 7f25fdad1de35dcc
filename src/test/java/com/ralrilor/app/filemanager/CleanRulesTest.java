/*
 * Checks the cleaning rules directly, without the screens: SystemCacheScanner's grouping of cache
 * folders, DuplicateFinder's content check within a size bucket, FileScanner's apk query over the
 * fake media store, and StorageScanActivity closing when storage access is missing. setUp reuses
 * CleanJobsTest.resetStatics, so the event bus and the scanner's static lists from earlier tests
 * do not leak in. Files are placed on storage with Steps.write.
 */
package com.ralrilor.app.filemanager;

import android.app.Application;
import android.content.Intent;

import com.ralrilor.app.filemanager.cleaner.DuplicateFinder;
import com.ralrilor.app.filemanager.common.utils.FileScanner;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FileInfo;
import com.ralrilor.app.filemanager.model.SystemCacheItemInfo;
import com.ralrilor.app.filemanager.ui.activity.StorageScanActivity;
import com.ralrilor.app.filemanager.ui.service.analysis.SystemCacheScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ralrilor.app.filemanager.Steps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cleaning rules, the duplicate test and the scan screen's permission gate. */
@RunWith(RobolectricTestRunner.class)
public class CleanRulesTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        CleanJobsTest.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cacheRulesSortByInstalledAppAndSkipEmptyFolders() throws Exception {
        // Only this chat package is installed, so its two folders fall in the first group, the
        // leftover in the second group and the ad cache in the third.
        CleanJobsTest.install("com.tencent.mm");
        File xlog = write("tencent/MicroMsg/xlog/run.xlog", new byte[700]);
        File sns = write("tencent/MicroMsg/0123456789abcdef0123456789abcdef/sns/s1", new byte[300]);
        File leftover = write("baidu/tempdata/t.dat", new byte[600]);
        // A folder whose only file is empty must add no entry to any group.
        write("UCDownloads/cache/empty/.keep", new byte[0]);
        File ad = write(".adcache/banner.dat", new byte[500]);

        List<DocumentInfo> groups = SystemCacheScanner.scanSystemCaches(app, DApp.getInstance().loadInstalledPackages());

        // Entries are folders, the parents of the files, ordered xlog then sns; the group size
        // 1000 is 700 + 300.
        List<SystemCacheItemInfo> installed = groups.get(0).cacheContent.cacheInfos;
        assertEquals(1, installed.size());
        assertEquals(2, installed.get(0).cacheItemInfos.size());
        assertEquals(xlog.getParent(), installed.get(0).cacheItemInfos.get(0).path);
        assertEquals(sns.getParent(), installed.get(0).cacheItemInfos.get(1).path);
        assertEquals(1000, groups.get(0).cacheContent.cacheSize);
        List<SystemCacheItemInfo> removed = groups.get(1).cacheContent.cacheInfos;
        assertEquals(1, removed.size());
        // The leftover entry is labelled with its rule's display name.
        assertEquals("Baidu", removed.get(0).displayName);
        assertEquals(leftover.getParent(), removed.get(0).cacheItemInfos.get(0).path);
        assertEquals(ad.getParent(), groups.get(2).cacheContent.cacheInfos.get(0).cacheItemInfos.get(0).path);
        // The third group's size, 500, is the ad file alone.
        assertEquals(500, groups.get(2).cacheContent.cacheSize);
    }

    @Test
    public void rescanDropsCachesDeletedSince() throws Exception {
        File ad = write(".adcache/banner.dat", new byte[500]);
        // The second scan runs over the static scanner state the first one left; after the delete
        // the third group's size must be 0, not 500, so each scan counts again from storage.
        SystemCacheScanner.scanSystemCaches(app, DApp.getInstance().loadInstalledPackages());
        ad.delete();
        List<DocumentInfo> groups = SystemCacheScanner.scanSystemCaches(app, DApp.getInstance().loadInstalledPackages());
        assertEquals(0, groups.get(2).cacheContent.cacheSize);
    }

    @Test
    public void equalSizeWithOtherContentIsNoDuplicate() throws Exception {
        // Three 4-byte files sit in one size bucket under key 4; a and c share content and b
        // differs, so one group of two results, in input order with c second.
        Map<Long, List<FileInfo>> bySize = new HashMap<>();
        List<FileInfo> sameSize = new ArrayList<>();
        for (String[] file : new String[][]{{"a.txt", "abcd"}, {"b.txt", "wxyz"}, {"c.txt", "abcd"}}) {
            File f = new File(app.getCacheDir(), file[0]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(file[1].getBytes());
            }
            FileInfo info = new FileInfo();
            info.setFileAbsolutePath(f.getPath());
            info.setFileName(f.getName());
            info.setFileSize(f.length());
            sameSize.add(info);
        }
        bySize.put(4L, sameSize);
        FileScanner.getInstance().startScanning();

        List<List<FileInfo>> groups = DuplicateFinder.getInstance().findDuplicates(bySize);

        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).size());
        assertEquals("c.txt", groups.get(0).get(1).getFileName());
    }

    @Test
    public void apkIsFoundThoughItsMediaStoreTitleLacksTheExtension() throws Exception {
        FakeMediaStore.install();
        File apk = FakeMediaStore.add("Download/tool.apk", "application/vnd.android.package-archive", 0, new byte[2048]);
        // The media store title becomes "tool", without ".apk", so a match on the title's
        // extension alone would miss the file.
        FakeMediaStore.set(apk, "title", "tool");
        FileScanner.getInstance().startScanning();

        List<FileInfo> apks = FileScanner.getInstance().queryApkFiles();

        assertEquals(1, apks.size());
        assertEquals(apk.getPath(), apks.get(0).getFileAbsolutePath());
    }

    @Test
    public void diskAnalysisWithoutStoragePermissionClosesAtOnce() {
        // Storage permission is never granted in this class, so the screen finishes during setup.
        StorageScanActivity screen = Robolectric.buildActivity(StorageScanActivity.class,
                new Intent(app, StorageScanActivity.class)).setup().get();

        assertTrue(screen.isFinishing());
        // Any service started before closing must be ScanEncryptService; the loop passes when none
        // was started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertTrue(started.getComponent().getClassName().endsWith("ScanEncryptService"));
        }
    }
}
