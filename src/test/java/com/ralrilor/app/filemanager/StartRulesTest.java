/*
 * Tests the start screens' rules and error paths, each driven through Robolectric with no real
 * device or network. The permission, SD-grant and mount tests advance the main looper by hand with
 * idle so that delayed work runs at a known moment. The update and feedback tests point the app at
 * a local port with nothing listening, or at a server that answers 500, by setting the API URL
 * system property. tearDown clears that property after every test. The mount test catches EventBus
 * events with its own subscriber and unregisters it when it ends.
 */
package com.ralrilor.app.filemanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.net.NetBase;
import com.ralrilor.app.filemanager.ui.activity.FeedbackActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.SplashActivity;
import com.ralrilor.app.filemanager.ui.fragment.HomeFragment;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static com.ralrilor.app.filemanager.StartJobsTest.app;
import static com.ralrilor.app.filemanager.Steps.closedPort;
import static com.ralrilor.app.filemanager.Steps.idle;
import static com.ralrilor.app.filemanager.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths of the start area: permission gate, update, feedback, SD grant, mount. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @After
    public void tearDown() {
        // The property is a JVM-wide system property, so clearing it keeps a dead or failing URL
        // from leaking into later tests.
        System.clearProperty(NetBase.API_URL_SETTING);
    }

    @Test
    public void splashWithStorageDeniedForeverShowsTheTipAndCancelCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(100);
        // The splash screen hosts its permission request in a fragment tagged "permission", so the
        // test answers the request through that fragment.
        Fragment request = splash.getSupportFragmentManager().findFragmentByTag("permission");
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions come back denied with request code 1, which makes the splash
        // show its tip instead of moving on.
        request.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(100);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage access was turned off. Allow it in the app settings to use the file manager.",
                shadowOf(tip).getMessage().toString());
        assertEquals("Settings", tip.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Drains every intent the splash started and allows only ones without a component, so an
        // explicit start of any app screen fails the test.
        for (Intent started = shadowOf(splash).getNextStartedActivity(); started != null; started = shadowOf(splash).getNextStartedActivity()) {
            assertNull("no way past the gate", started.getComponent());
        }
        // The negative button is the cancel choice, and it must close the splash.
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void manualUpdateCheckWithBackendDownSaysSoAndCanBeRepeated() throws Exception {
        Steps.grantStorage();
        // closedPort opened a server socket on port 0 and closed it again, so connections to that
        // port are refused.
        System.setProperty(NetBase.API_URL_SETTING, "http://localhost:" + closedPort());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two rounds show that a failed check leaves the button usable for another try.
        for (int i = 0; i < 2; i++) {
            // Without this reset, the second round would pass on the first round's toast.
            ShadowToast.reset();
            home.findViewById(R.id.dtv_check_update).performClick();
            // The request fails off the main thread, so the test waits for the toast instead of
            // asserting at once.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Could not check for updates, please try again later", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void feedbackFailureKeepsTheTextAndAllowsRetry() throws Exception {
        System.setProperty(NetBase.API_URL_SETTING, "http://localhost:" + closedPort());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextView send = feedback.findViewById(R.id.tv_send);
        EditText text = feedback.findViewById(R.id.et_feedback_info);
        // Text made only of spaces counts as blank, so the send button stays disabled.
        text.setText("   ");
        assertFalse("blank text cannot be sent", send.isEnabled());
        text.setText("Crash when renaming");
        send.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sending failed, please try again", ShadowToast.getTextOfLatestToast());
        // After the failure, the button is enabled again, the typed text is kept and the screen
        // stays open for a retry.
        assertTrue(send.isEnabled());
        assertEquals("Crash when renaming", text.getText().toString());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void feedbackServerErrorSaysSoAndAllowsRetry() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends status 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty(NetBase.API_URL_SETTING, "http://localhost:" + failing.getAddress().getPort());
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) feedback.findViewById(R.id.et_feedback_info)).setText("Crash when renaming");
            feedback.findViewById(R.id.tv_send).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Sending failed, please try again", ShadowToast.getTextOfLatestToast());
            assertTrue(feedback.findViewById(R.id.tv_send).isEnabled());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void sdGrantOfThePhoneStorageIsRefused() {
        final List<String> outcome = new ArrayList<>();
        // The test records which of the two callbacks arrive, so it can check that only one is
        // called.
        SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
            @Override
            public void onAuthorized() {
                outcome.add("authorized");
            }

            @Override
            public void onCancelled() {
                outcome.add("cancelled");
            }
        };
        SDCardAuthActivity auth = Robolectric.buildActivity(SDCardAuthActivity.class).setup().get();
        idle(100);
        // tv_sure in the screen's first fragment opens the system folder picker.
        auth.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tv_sure).performClick();
        Intent picker = shadowOf(auth).getNextStartedActivityForResult().intent;
        Uri phone = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        // Returns OK with a tree URI for the phone's primary storage rather than an SD card.
        shadowOf(auth).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(phone));
        // Refusing the folder reports only a cancel, never an authorization, and stores no SD root
        // URI.
        assertEquals("[cancelled]", outcome.toString());
        assertEquals("Please select the root folder of the SD card", ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.getSdcardRootUri(auth));
    }

    /**
     * Keeps the payloads of CacheKey events whose key is the home page's SD mount tag and ignores
     * every other key.
     */
    public static class MountEvents {
        final List<Object> mounted = new ArrayList<>();

        @Subscribe
        public void onEvent(CacheKey key) {
            if (HomeFragment.SDCARD_MOUNT_TAG.equals(key.key)) {
                mounted.add(key.payload);
            }
        }
    }

    /**
     * The system's delivery of a media broadcast to the receivers the manifest registers
     * (Robolectric keeps only their actions, not the file scheme, so the action is matched).
     */
    private static void deliver(Intent intent) {
        // Calls onReceive directly on each registered receiver whose filter accepts the action.
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.matchAction(intent.getAction())) {
                receiver.broadcastReceiver.onReceive(receiver.context, intent);
            }
        }
    }

    @Test
    public void mountReceiverTellsTheHomePageOfMountAndRemoval() {
        MountEvents events = new MountEvents();
        EventBus.getDefault().register(events);
        try {
            Uri card = Uri.parse("file:///storage/1A2B-3C4D");
            deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
            deliver(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
            // Right after both deliveries only the mount has been told. The removal event is still
            // due on the main looper.
            assertEquals("removal is told 500 ms later", "[true]", events.mounted.toString());
            // Moving the looper 600 ms ahead passes the 500 ms delay, so the removal (false)
            // follows the mount (true).
            idle(600);
            assertEquals("[true, false]", events.mounted.toString());
        } finally {
            // The default EventBus is shared, so the subscriber is unregistered even if an
            // assertion fails.
            EventBus.getDefault().unregister(events);
        }
    }
}
