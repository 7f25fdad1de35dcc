/*
 * Runs the app from launch through splash, home tab, tool tiles, drawer and settings links, the
 * update check, feedback and the SD card grant. A backend process is started once for the class on
 * a temporary data directory. Tests steer it by writing version.json there and check what it
 * stored by reading feedback.jsonl. Screens are built with Robolectric and clicked, and each click
 * is checked through the next intent taken from the application's queue. setUp republishes version
 * 206 before every test, so a newer version published by one test does not reach the next.
 */
package com.ralrilor.app.filemanager;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.net.NetBase;
import com.ralrilor.app.filemanager.ui.activity.AboutActivity;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.FeedbackActivity;
import com.ralrilor.app.filemanager.ui.activity.HelpActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.RecentFileActivity;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.SettingActivity;
import com.ralrilor.app.filemanager.ui.activity.SplashActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageManageActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageScanActivity;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.ralrilor.app.filemanager.Steps.assertOpens;
import static com.ralrilor.app.filemanager.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, home tab, tools, drawer and settings, update check, feedback and SD grant,
 * run from the app's own screens against the backend stand-in (stubs/backend), started here as a
 * user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    static Process backend;
    static File data;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = Files.createTempDirectory("backend").toFile();
        backend = Steps.startBackend(data);
    }

    @AfterClass
    public static void stopBackend() {
        // The process is ended, and the system property NetBase.API_URL_SETTING is cleared. That
        // keeps it out of any test class that runs later in the same JVM.
        backend.destroy();
        System.clearProperty(NetBase.API_URL_SETTING);
    }

    @Before
    public void setUp() throws Exception {
        // Version 206 gives vname "2.0.6", the version the About screen is expected to show. It is
        // published before the storage grant.
        publishVersion(206);
        Steps.grantStorage();
        Steps.forgetEarlierTests();
    }

    static void publishVersion(int vcode) throws Exception {
        // vname is derived from vcode: 207 gives "2.0." + 7 = "2.0.7", and 206 gives "2.0.6". The
        // note text is what the update dialog is expected to show.
        String record = "{\"note\":\"Faster lists\",\"vcode\":" + vcode + ",\"vname\":\"2.0." + (vcode - 200)
                + "\",\"force\":false,\"silent\":false,\"size\":1024,\"md5\":\"\",\"url\":\"http://localhost/fm.apk\"}";
        // Each call overwrites the whole record, so only the latest version is served.
        Files.write(new File(data, "version.json").toPath(), record.getBytes(StandardCharsets.UTF_8));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        // The bound here is 20, far below the 600 used by the document tests.
        Steps.waitFor(cond, 20);
    }

    static Intent next() {
        // Each call removes one intent from the application's queue. Calls to next therefore have
        // to follow the order of the clicks.
        return shadowOf(app()).getNextStartedActivity();
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(100);
        return home;
    }

    /**
     * A fixed 480 by 1600 measure and layout makes the RecyclerView bind its rows.
     * findViewHolderForAdapterPosition finds nothing for rows that have not been laid out.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    @Test
    public void launcherPassesSplashAndOpensHomeWithThreePagesAndDrawer() throws Exception {
        assertTrue(app() instanceof DApp);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The package's launcher intent must resolve to the splash screen.
        assertOpens(SplashActivity.class, launch);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen starts home only after this idle, and then it finishes itself.
        idle(1100);
        Intent toHome = shadowOf(splash).getNextStartedActivity();
        assertOpens(HomeActivity.class, toHome);
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        ViewPager pager = home.findViewById(R.id.vp_pager);
        // The page titles are checked in order: 0 Home, 1 Clean, 2 Tools. The other tests use
        // index 2 for the tools page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("Clean", pager.getAdapter().getPageTitle(1));
        assertEquals("Tools", pager.getAdapter().getPageTitle(2));
        assertNotNull(home.findViewById(R.id.rv_home));
        assertNotNull(home.findViewById(R.id.ll_file_uncompress));

        home.titleBar.findViewById(R.id.tv_left).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Sixty frames of idle(16), each followed by computeScroll, advance the drawer's opening
        // animation until the drawer reports itself open.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.ll_setting_menu)));

        // The scan service is started in the foreground, on a notification channel.
        waitFor(() -> {
            Intent service = shadowOf(app()).peekNextStartedService();
            while (service != null && !NativeScanService.class.getName().equals(service.getComponent().getClassName())) {
                shadowOf(app()).getNextStartedService();
                service = shadowOf(app()).peekNextStartedService();
            }
            return service != null;
        });
        // A separate instance is created so that the notification it posts in the foreground can
        // be inspected.
        NativeScanService scan = Robolectric.buildService(NativeScanService.class).create().get();
        assertNotNull(shadowOf(scan).getLastForegroundNotification());
    }

    @Test
    public void homeTabShowsStorageCategoriesRecentGroupsAndDiskAnalysis() throws Exception {
        // The home groups come from the media table. This seeds two camera images and one
        // document.
        FakeMediaStore.install();
        FakeMediaStore.add("DCIM/Camera/beach.jpg", "image/jpeg", 1, new byte[]{1, 2});
        FakeMediaStore.add("DCIM/Camera/dog.jpg", "image/jpeg", 1, new byte[]{3});
        File report = FakeMediaStore.add("Documents/report.txt", "text/plain", 0, "q3".getBytes());
        // Back-dating by 2 × 24 × 3600 = 172800 seconds makes the document group show "2 days
        // ago".
        FakeMediaStore.set(report, "date_modified", System.currentTimeMillis() / 1000 - 2 * 24 * 3600);
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_home);
        // Three rows are expected: storage, the picture group and the document group.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        layout(list);

        View storageRow = list.findViewHolderForAdapterPosition(0).itemView;
        RecyclerView categories = storageRow.findViewById(R.id.rv_file);
        assertEquals(6, categories.getAdapter().getItemCount());
        // Category position 1 must open the audio list.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent audio = next();
        assertOpens(DocumentActivity.class, audio);
        assertTrue(((RootInfo) audio.getParcelableExtra("rootdata")).isAudio());

        storageRow.findViewById(R.id.ll_phone_manage).performClick();
        Intent phone = next();
        assertOpens(StorageManageActivity.class, phone);
        // storage_type 1 is phone storage. The SD entry in the next test gives 2.
        assertEquals(1, phone.getIntExtra("storage_type", 0));

        View pictures = list.findViewHolderForAdapterPosition(1).itemView, documents = list.findViewHolderForAdapterPosition(2).itemView;
        // The group text joins the count, the type and the source folder name.
        assertEquals("2 Image from Camera", ((TextView) pictures.findViewById(R.id.dtv_file_src)).getText().toString());
        assertEquals("1 Document from Documents", ((TextView) documents.findViewById(R.id.dtv_file_src)).getText().toString());
        assertEquals("2 days ago", ((TextView) documents.findViewById(R.id.tv_time)).getText().toString());

        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        boolean opened = false;
        // The test does not assume which of rows 1 and 2 is the picture group. Both must open
        // RecentFileActivity, and at least one must carry the Camera folder path.
        for (int position = 1; position < 3; position++) {
            TextView source = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dtv_file_src);
            source.performClick();
            Intent recent = next();
            assertOpens(RecentFileActivity.class, recent);
            opened |= camera.getPath().equals(recent.getStringExtra("look_file_path"));
        }
        assertTrue("the picture group opens its folder", opened);

        home.findViewById(R.id.ll_disk_analysis).performClick();
        assertOpens(StorageScanActivity.class, next());
    }

    @Test
    public void toolsTilesOpenTheirScreens() {
        HomeActivity home = home();
        ((ViewPager) home.findViewById(R.id.vp_pager)).setCurrentItem(2);
        home.findViewById(R.id.ll_file_uncompress).performClick();
        Intent archives = next();
        assertOpens(DocumentActivity.class, archives);
        // The uncompress tile opens a DocumentActivity whose RootInfo is the compress root.
        assertTrue(((RootInfo) archives.getParcelableExtra("rootdata")).isCompress());
        home.findViewById(R.id.ll_remote_manage).performClick();
        assertOpens(com.ralrilor.app.filemanager.ui.activity.RemoteManageActivity.class, next());
        home.findViewById(R.id.ll_cloud_storage).performClick();
        assertOpens(com.ralrilor.app.filemanager.ui.activity.googledrive.CloudActivity.class, next());
    }

    @Test
    public void drawerAndSettingsOpenAboutHelpFeedbackAndLinks() {
        HomeActivity home = home();
        home.findViewById(R.id.dtv_about).performClick();
        Intent about = next();
        assertOpens(AboutActivity.class, about);
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // "2.0.6" matches the vname published in setUp for vcode 206.
        assertEquals("Version 2.0.6", ((TextView) aboutScreen.findViewById(R.id.tv_version)).getText().toString());

        home.findViewById(R.id.dtv_feedback).performClick();
        assertOpens(FeedbackActivity.class, next());
        home.findViewById(R.id.dtv_fb_focus).performClick();
        // The focus link starts an intent with the "fb" URI scheme.
        assertEquals("fb", next().getData().getScheme());
        // The SD entry is enabled by hand before it is clicked.
        home.findViewById(R.id.tv_sd_open).setEnabled(true);
        home.findViewById(R.id.tv_sd_open).performClick();
        assertEquals(2, next().getIntExtra("storage_type", 0));

        home.titleBar.findViewById(R.id.tv_right).performClick();
        Intent settings = next();
        assertOpens(SettingActivity.class, settings);
        SettingActivity settingScreen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        settingScreen.findViewById(R.id.dtv_help).performClick();
        Intent help = next();
        assertOpens(HelpActivity.class, help);
        // The help screen is only built, so the test checks that it sets up without throwing.
        Robolectric.buildActivity(HelpActivity.class, help).setup();
    }

    @Test
    public void checkForUpdateOffersTheNewerPublishedVersion() throws Exception {
        // 207 is newer than the 206 that setUp publishes, so both the silent check at start and
        // the manual check offer it.
        publishVersion(207);
        HomeActivity home = home();
        // The silent check at start already offers it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        atStart.dismiss();

        home.findViewById(R.id.dtv_check_update).performClick();
        // Comparing references ensures the manual check showed a new dialog and not the dismissed
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != atStart);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 2.0.7", shadowOf(offer).getTitle().toString());
        assertEquals("Faster lists", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Accepting the offer must start the download and show this toast.
        assertEquals("Downloading the new version…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackIsSentToTheBackendAndTheFormCloses() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextView send = feedback.findViewById(R.id.tv_send);
        // Send stays disabled until both the contact field and the message field have text.
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.et_contact_info)).setText("me@example.org");
        ((EditText) feedback.findViewById(R.id.et_feedback_info)).setText("Sorting by size is reversed");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(feedback::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // The backend keeps what was submitted in this file in its data directory. Both the
        // message and the contact must be in it.
        String stored = new String(Files.readAllBytes(new File(data, "feedback.jsonl").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\"content\":\"Sorting by size is reversed\"") && stored.contains("me@example.org"));
    }

    @Test
    public void sdCardGrantStoresTheChosenCardRoot() {
        // An array lets the anonymous callback record the call. The static callback has to be set
        // before the activity is built.
        final boolean[] authorized = {false};
        SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
            @Override
            public void onAuthorized() {
                authorized[0] = true;
            }

            @Override
            public void onCancelled() {
            }
        };
        SDCardAuthActivity auth = Robolectric.buildActivity(SDCardAuthActivity.class).setup().get();
        idle(100);
        // The confirm button lives in the view of the activity's first fragment.
        TextView sure = auth.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tv_sure);
        sure.performClick();
        Intent picker = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
        // A RESULT_OK answer carrying a tree URI must call onAuthorized, store the URI as the SD
        // root preference and finish the screen.
        shadowOf(auth).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(card));
        assertTrue(authorized[0]);
        assertEquals(card.toString(), AppPreferences.getSdcardRootUri(auth));
        assertTrue(auth.isFinishing());
    }
}
