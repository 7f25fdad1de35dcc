/*
 * Runs the clean and disk-analysis flows end to end through the app's screens and services under
 * Robolectric. setUp clears static state left by earlier tests, grants storage, installs the chat
 * packages, and places files in the fake media store or straight on storage, each sized so totals
 * can be checked. Tests start screens themselves, claim the service and activity starts those
 * screens record through startedService and startedActivity, run the services by hand, and rely on
 * waitFor to pump the main looper while background threads finish.
 */
package com.ralrilor.app.filemanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.cleaner.PushService;
import com.ralrilor.app.filemanager.cleaner.ScanService;
import com.ralrilor.app.filemanager.cleaner.ShowNotificationReceiver;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.CleanResultInfo;
import com.ralrilor.app.filemanager.ui.activity.AnalysisFileListActivity;
import com.ralrilor.app.filemanager.ui.activity.AppCleanActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageAnalysisActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageScanActivity;
import com.ralrilor.app.filemanager.ui.activity.SystemCacheListActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.fragment.AppCleanFragment;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.ui.service.FileObService;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.ui.service.analysis.SystemCacheScanner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.ralrilor.app.filemanager.Steps.confirmLatestDialog;
import static com.ralrilor.app.filemanager.Steps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cleaner and the disk analysis, run from the app's screens over files made on the storage. */
@RunWith(RobolectricTestRunner.class)
public class CleanJobsTest {
    /**
     * Each is installed in setUp, so package queries during a scan list these apps as present.
     */
    static final String[] CHAT_APPS = {"com.tencent.mm", "com.whatsapp", "jp.naver.line.android"};
    Application app;
    File big, original, copy, apk, appCache, wechatImage, whatsAppDoc, lineImage, xlog, leftover, ad;

    /** Static state that outlives a test in the shared sandbox: the event bus and the rule scanner. */
    static void resetStatics() throws Exception {
        // Clearing EventBus's private singleton makes the next getDefault build a fresh bus, so
        // subscribers left registered by an earlier test's activities receive no events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // storagePath is pointed at this sandbox's external storage and the three lists are
        // emptied, so entries gathered under an earlier test's storage do not carry over.
        for (String name : new String[]{"storagePath", "cacheItems", "uninstalledItems", "adItems"}) {
            Field f = SystemCacheScanner.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("storagePath") ? Environment.getExternalStorageDirectory().getPath() : new ArrayList<>());
        }
        StorageScanActivity.scanService = null;
        Steps.forgetEarlierTests();
    }

    /**
     * Registers a package with only its name set in the shadow package manager, so later package
     * queries list it.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        Steps.grantStorage();
        for (String pkg : CHAT_APPS) {
            install(pkg);
        }
        FakeMediaStore.install();
        // The asserts below expect big as the first large file, copy as the duplicate of original
        // (both hold the same 10 bytes) and the apk in the apk list.
        big = FakeMediaStore.add("Movies/big.mp4", "video/mp4", 3, new byte[11 * 1024 * 1024]);
        original = FakeMediaStore.add("Download/notes.txt", "text/plain", 0, "same words".getBytes());
        copy = FakeMediaStore.add("Documents/notes-copy.txt", "text/plain", 0, "same words".getBytes());
        apk = FakeMediaStore.add("Download/tool.apk", "application/vnd.android.package-archive", 0, new byte[2048]);
        // These are written straight to storage rather than the media store; the cache and chat
        // scans find them by path.
        appCache = write("Android/data/com.example.game/cache/img.tmp", new byte[3000]);
        wechatImage = write("tencent/MicroMsg/0123456789abcdef0123456789abcdef/image/photo.jpg", new byte[1000]);
        whatsAppDoc = write("WhatsApp/Media/WhatsApp Documents/report.pdf", new byte[1500]);
        lineImage = write("Android/data/jp.naver.line.android/storage/toyboximg/sticker.png", new byte[800]);
        xlog = write("tencent/MicroMsg/xlog/run.xlog", new byte[700]);
        leftover = write("baidu/tempdata/t.dat", new byte[600]);
        ad = write(".adcache/banner.dat", new byte[500]);
    }

    /**
     * Runs every main-looper task that is already due without moving the looper's clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock stepping by step ms, while background threads work. */
    static void waitFor(Callable<Boolean> done, long step) throws Exception {
        // Polls done for at most 60 s of real time; each round moves the looper clock by step ms
        // and sleeps 10 ms so worker threads can post back. With step 0 only tasks already due
        // run, so delayed posts never fire while waiting.
        for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(10);
        }
        // Fails the test if the 60 s ran out before done turned true.
        assertTrue(done.call());
        // Ten more idle-and-sleep rounds let callbacks posted right after done turned true reach
        // the main thread before the caller checks the screen.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * Service starts already drained from the shadow application but not yet claimed;
     * getNextStartedService consumes each start, so starts meant for a later call are held here
     * rather than lost.
     */
    final List<Intent> seen = new ArrayList<>();

    /** The next start of that service, waiting for a screen's background thread to make it. */
    Intent startedService(Class<?> service) throws Exception {
        // The lambda drains every new start into seen and succeeds once any of them targets
        // service; step 0 keeps the looper clock still while waiting.
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                seen.add(next);
            }
            for (Intent intent : seen) {
                if (service.getName().equals(intent.getComponent().getClassName())) return true;
            }
            return false;
        }, 0);
        // Claims the oldest matching start and removes it, so a second call for the same service
        // waits for a second start; the method returns right after the removal, so the loop never
        // continues over the changed list.
        for (Intent intent : seen) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                seen.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** The scan service the screen started, run until it stops itself, then ended as the system does. */
    void runScan(Intent intent) throws Exception {
        // Refreshes the app-wide package list first, so the scan sees packages installed in setUp
        // or later in the test.
        DApp.packageInfos = DApp.getInstance().loadInstalledPackages();
        ServiceController<NativeScanService> scan = Robolectric.buildService(NativeScanService.class, intent).create();
        // startCommand passes no flags and start id 1; the scan works off the main thread, so the
        // looper is pumped until the service stops itself, and destroy then ends it as the system
        // would.
        scan.startCommand(0, 1);
        waitFor(() -> shadowOf(scan.get()).isStoppedBySelf(), 0);
        scan.destroy();
    }

    /** HomeActivity after its start-up scan, on the Clean tab. */
    HomeActivity homeOnCleanTab() throws Exception {
        // setup takes the activity through create, start, resume and visible, during which it
        // requests the start-up scan; that start is claimed and run before the pager moves to the
        // Clean tab at index 1.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        runScan(startedService(NativeScanService.class));
        ((ViewPager) home.findViewById(R.id.vp_pager)).setCurrentItem(1);
        // Each round moves the clock 16 ms, about one frame, so posted and delayed UI work that
        // fills the list can run.
        waitFor(() -> cleanList(home).getChildCount() > 0, 16);
        return home;
    }

    static View cleanTab(HomeActivity home) {
        // Takes the FileCleanFragment that already has a view; a fragment whose view is not
        // created yet is skipped.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileCleanFragment && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no Clean tab");
    }

    static RecyclerView cleanList(HomeActivity home) {
        return cleanTab(home).findViewById(R.id.rv_file);
    }

    /**
     * Reads card titles from the adapter's items rather than its views, so cards scrolled off
     * screen are counted too.
     */
    static List<String> cardNames(HomeActivity home) {
        List<String> names = new ArrayList<>();
        for (Object card : ((ComnAdapter<?>) cleanList(home).getAdapter()).getItems()) {
            names.add(((CleanResultInfo) card).name);
        }
        return names;
    }

    /** The last start of that screen. */
    Intent startedActivity(Class<?> screen) {
        // Drains every recorded activity start and keeps the last one for screen; starts of other
        // screens are dropped, and the assertion fails when none matched.
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) found = next;
        }
        assertNotNull(screen.getName(), found);
        return found;
    }

    /** Taps the card of that name and returns the start of the screen it opens. */
    Intent tapCard(HomeActivity home, int nameRes, Class<?> screen) throws Exception {
        // The card is found by its localised title; scrolling and then waiting for a bound view
        // holder is needed because findViewHolderForAdapterPosition returns null for a position
        // that is not laid out.
        int position = cardNames(home).indexOf(app.getString(nameRes));
        assertTrue(position >= 0);
        cleanList(home).scrollToPosition(position);
        waitFor(() -> cleanList(home).findViewHolderForAdapterPosition(position) != null, 16);
        cleanList(home).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return startedActivity(screen);
    }

    static String size(long bytes) {
        // Formats bytes with the app's own helper, so expected strings match the screens' text.
        return FileUtils.convertToHumanReadableSize(RuntimeEnvironment.getApplication(), bytes);
    }

    @Test
    public void startScanFillsCleanTabCards() throws Exception {
        HomeActivity home = homeOnCleanTab();
        List<String> names = cardNames(home);
        // Each of these card titles must appear after the start-up scan; on failure the message
        // shows the whole list.
        for (int res : new int[]{R.string.cache_trash, R.string.disk_clean_repeat_file, R.string.disk_clean_cache_file,
                R.string.disk_clean_large_files, R.string.disk_clean_wechat_files, R.string.disk_clean_whatsapp_files,
                R.string.disk_clean_line_files}) {
            assertTrue(names.toString(), names.contains(app.getString(res)));
        }
        DApp data = DApp.getInstance();
        assertEquals(big.getPath(), data.largeFiles.get(0).path);
        // For duplicates the listed entry is copy, not original, the file that was added first.
        assertEquals(copy.getPath(), data.duplicateFiles.get(0).path);
        assertEquals(apk.getPath(), data.apkFiles.get(0).path);
        assertEquals(appCache.getPath(), data.cacheFiles.get(0).path);
        assertEquals(wechatImage.getPath(), data.wechatFiles.get(0).path);
        assertEquals(whatsAppDoc.getPath(), data.whatsAppFiles.get(0).path);
        assertEquals(lineImage.getPath(), data.lineFiles.get(0).path);
        // The header total counts big, copy and the cache and chat files but not original or apk:
        // 11534336 + 10 + 700 + 600 + 500 + 3000 + 1000 + 1500 + 800 = 11542446 bytes.
        long total = big.length() + copy.length() + appCache.length() + xlog.length() + leftover.length() + ad.length()
                + wechatImage.length() + whatsAppDoc.length() + lineImage.length();
        View header = cleanTab(home).findViewById(R.id.rl_size_unit);
        String shown = ((TextView) header.findViewById(R.id.tv_size)).getText() + " " + ((TextView) header.findViewById(R.id.tv_unit)).getText();
        // The helper may put a no-break space between number and unit, while the header shows them
        // in two views joined here by a plain space.
        assertEquals(size(total).replace('\u00A0', ' '), shown);
    }

    @Test
    public void cacheTrashCleanDeletesSelectedAndAsksForRating() throws Exception {
        // Installing this package gives the rating prompt's confirm a store app to open with a
        // view intent.
        install("com.android.vending");
        HomeActivity home = homeOnCleanTab();
        Intent open = tapCard(home, R.string.cache_trash, SystemCacheListActivity.class);
        SystemCacheListActivity trash = Robolectric.buildActivity(SystemCacheListActivity.class, open).setup().get();
        // Each row shows the size of one of the three files: the log under the installed chat app,
        // the leftover of an uninstalled app, and the ad cache.
        assertEquals(size(xlog.length()), ((TextView) trash.findViewById(R.id.tv_cache_size1)).getText().toString());
        assertEquals(size(leftover.length()), ((TextView) trash.findViewById(R.id.tv_cache_size2)).getText().toString());
        assertEquals(size(ad.length()), ((TextView) trash.findViewById(R.id.tv_cache_size3)).getText().toString());
        long freed = xlog.length() + leftover.length() + ad.length();
        trash.findViewById(R.id.tv_clean).performClick();
        // The dialog showing before the clean is kept, so the wait below ends when a new one, the
        // rating prompt, appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the main thread is held up while the progress timer ticks on
        Thread.sleep(300);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 100);
        assertFalse(xlog.exists() || leftover.exists() || ad.exists());
        assertTrue(((TextView) trash.findViewById(R.id.tv_clean_tips)).getText().toString()
                .contains(size(freed)));
        // the screen waits for the answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The prompt keeps the screen open; only confirming it starts the view intent and finishes
        // the screen.
        assertFalse(trash.isFinishing());
        confirmLatestDialog();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(trash.isFinishing());
    }

    /** Back during the clean's closing animation leaves no rating dialog behind. */
    @Test
    public void cacheTrashLeftDuringItsAnimationAsksNothing() throws Exception {
        SystemCacheListActivity trash = Robolectric.buildActivity(SystemCacheListActivity.class,
                tapCard(homeOnCleanTab(), R.string.cache_trash, SystemCacheListActivity.class)).setup().get();
        long freed = xlog.length() + leftover.length() + ad.length();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        trash.findViewById(R.id.tv_clean).performClick();
        // Step 0 keeps the clock still, so back is pressed before the closing animation's delayed
        // work runs.
        waitFor(() -> ((TextView) trash.findViewById(R.id.tv_clean_tips)).getText().toString().contains(size(freed)), 0);
        trash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(trash.isFinishing());
        // After five seconds of looper time the screen has finished and the latest dialog is still
        // the one from before the clean.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void duplicateListDeletesTheCopyAndTheCardGoes() throws Exception {
        HomeActivity home = homeOnCleanTab();
        Intent open = tapCard(home, R.string.disk_clean_repeat_file, AnalysisFileListActivity.class);
        // The duplicates card opens the list with scan_type 4.
        assertEquals(4, open.getIntExtra("scan_type", -1));
        AnalysisFileListActivity list = Robolectric.buildActivity(AnalysisFileListActivity.class, open).setup().get();
        RecyclerView files = list.findViewById(R.id.rv_file);
        // One pair of equal files gives one row, copy; cb_layout switches the list to a grid and
        // back.
        assertEquals(1, files.getAdapter().getItemCount());
        list.findViewById(R.id.cb_layout).performClick();
        assertTrue(files.getLayoutManager() instanceof GridLayoutManager);
        list.findViewById(R.id.cb_layout).performClick();
        assertFalse(files.getLayoutManager() instanceof GridLayoutManager);
        // Clicking cl_top, then tv_save, then confirming the dialog deletes copy only; the row
        // then leaves the list and the card leaves the Clean tab.
        list.findViewById(R.id.cl_top).performClick();
        list.findViewById(R.id.tv_save).performClick();
        confirmLatestDialog();
        waitFor(() -> !copy.exists() && files.getAdapter().getItemCount() == 0, 16);
        assertTrue(original.exists());
        waitFor(() -> !cardNames(home).contains(app.getString(R.string.disk_clean_repeat_file)), 16);
    }

    @Test
    public void gridTileDeletesEveryCopyOfItsGroup() throws Exception {
        // A third file with the same content makes a group of three: the list shows the two copies
        // as rows, the grid shows the group as one tile.
        File third = FakeMediaStore.add("Pictures/notes-copy2.txt", "text/plain", 0, "same words".getBytes());
        HomeActivity home = homeOnCleanTab();
        Intent open = tapCard(home, R.string.disk_clean_repeat_file, AnalysisFileListActivity.class);
        AnalysisFileListActivity list = Robolectric.buildActivity(AnalysisFileListActivity.class, open).setup().get();
        RecyclerView files = list.findViewById(R.id.rv_file);
        assertEquals(2, files.getAdapter().getItemCount());
        list.findViewById(R.id.cb_layout).performClick();
        assertEquals(1, files.getAdapter().getItemCount());
        list.findViewById(R.id.cl_top).performClick();
        list.findViewById(R.id.tv_save).performClick();
        // back to the list before the grid is drawn: the build's grid cell layout is a stand-in
        list.findViewById(R.id.cb_layout).performClick();
        confirmLatestDialog();
        // Deleting through the single tile removes both copies and keeps original.
        waitFor(() -> !copy.exists() && !third.exists(), 16);
        assertTrue(original.exists());
    }

    @Test
    public void whatsAppCleanerDeletesFromTheFilesTab() throws Exception {
        HomeActivity home = homeOnCleanTab();
        Intent open = tapCard(home, R.string.disk_clean_whatsapp_files, AppCleanActivity.class);
        // The card passes app_type 0, and the cleaner settles on its tab at index 2.
        assertEquals(0, open.getIntExtra("app_type", -1));
        AppCleanActivity cleaner = Robolectric.buildActivity(AppCleanActivity.class, open).setup().get();
        ViewPager pager = cleaner.findViewById(R.id.vp_pager);
        waitFor(() -> pager.getCurrentItem() == 2, 16);
        AppCleanFragment filesTab = null;
        // Every fragment here is cast to AppCleanFragment; the last one with a non-empty adapter
        // is taken as the files tab.
        for (android.support.v4.app.Fragment f : cleaner.getSupportFragmentManager().getFragments()) {
            if (((AppCleanFragment) f).getAdapter().getItemCount() > 0) filesTab = (AppCleanFragment) f;
        }
        assertEquals(whatsAppDoc.getPath(), filesTab.getAdapter().getItems().get(0).path);
        filesTab.getView().findViewById(R.id.cl_top).performClick();
        cleaner.findViewById(R.id.tv_save).performClick();
        confirmLatestDialog();
        waitFor(() -> !whatsAppDoc.exists(), 16);
    }

    @Test
    public void cleanerTabsSurviveRecreation() throws Exception {
        // recreate destroys the activity and builds it again from its saved state; the test passes
        // if the pager exists afterwards.
        ActivityController<AppCleanActivity> cleaner = Robolectric.buildActivity(AppCleanActivity.class,
                new Intent(app, AppCleanActivity.class).putExtra("app_type", 0)).setup();
        cleaner.recreate();
        assertNotNull(cleaner.get().findViewById(R.id.vp_pager));
    }

    @Test
    public void diskAnalysisShowsProgressThenSizesByCategory() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen's own start-up scan start is claimed and dropped, so the next call for
        // NativeScanService returns the scan the analysis screen requests.
        startedService(NativeScanService.class);
        home.findViewById(R.id.ll_disk_analysis).performClick();
        // The scan screen is only created here; its requested native scan is built next, and the
        // screen is started, resumed and shown after that.
        ActivityController<StorageScanActivity> screen = Robolectric.buildActivity(StorageScanActivity.class,
                startedActivity(StorageScanActivity.class)).create();
        Intent nativeScan = startedService(NativeScanService.class);
        ServiceController<NativeScanService> scan = Robolectric.buildService(NativeScanService.class, nativeScan).create();
        StorageScanActivity scanScreen = screen.start().resume().visible().get();
        // The size service runs first; once it stores a non-zero total space in the preferences,
        // the screen's path text is checked.
        ServiceController<ScanService> sizes = Robolectric.buildService(ScanService.class, startedService(ScanService.class)).create();
        sizes.startCommand(0, 1);
        waitFor(() -> com.ralrilor.app.filemanager.prefs.SharedPrefs.getLong(app, "pre_key_total_space", 0L) > 0, 16);
        // Only the text before the %s placeholder is compared, since the path filled into it
        // varies.
        assertTrue(((TextView) scanScreen.findViewById(R.id.tv_scan_path)).getText().toString()
                .startsWith(app.getString(R.string.doing_scan_file).replace("%s", "")));
        // Running the native scan until it stops lets the screen finish and start the analysis
        // screen.
        runScan(nativeScan);
        waitFor(scanScreen::isFinishing, 50);
        Intent result = startedActivity(StorageAnalysisActivity.class);
        StorageAnalysisActivity analysis = Robolectric.buildActivity(StorageAnalysisActivity.class, result).setup().get();
        TextView video = analysis.findViewById(R.id.storage_size_video).findViewById(R.id.tvSize);
        // The video row shows ":" followed by the size, and big is the only video, so the row
        // equals its size.
        assertEquals(":" + size(big.length()), video.getText().toString());
        analysis.findViewById(R.id.large_files_card).performClick();
        Intent large = startedActivity(AnalysisFileListActivity.class);
        AnalysisFileListActivity list = Robolectric.buildActivity(AnalysisFileListActivity.class, large).setup().get();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rv_file)).getAdapter().getItemCount());
    }

    @Test
    public void lowSpaceAlarmAndDownloadsWatcherStartWithTheApp() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The watcher service is built from the start the home screen recorded; create alone
        // schedules the repeating alarm read below.
        Robolectric.buildService(PushService.class, startedService(PushService.class)).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 8 * 60 * 60 * 1000 ms is 28800000 ms, an eight-hour repeat, and the alarm's intent
        // targets ShowNotificationReceiver.
        assertEquals(8 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(ShowNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent watch = startedService(FileObService.class);
        assertEquals("com.svgs.ACTION_COMMAND_START", watch.getAction());
        // The public Downloads folder is made before the watcher service is started with the
        // recorded intent, so it exists when watching begins.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Robolectric.buildService(FileObService.class, watch).create().startCommand(0, 1);
        File download = new File(downloads, "song.mp3");
        assertTrue(download.createNewFile());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a file there should post notification id 0 titled with the file name; each wait
        // round moves the clock 16 ms while the observer thread reports the event.
        waitFor(() -> shadowOf(notifications).getNotification(0) != null, 16);
        assertEquals(download.getName(), shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }
}
