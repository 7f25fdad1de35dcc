package com.ralrilor.app.filemanager;

import android.content.Intent;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzDocsDebugTest {
    @Test
    public void debug() throws Exception {
        new DocumentJobsTest().setUp();
        for (String t : new String[]{"Audio", "Video", "Apps", "Download", "Storage file"}) {
        com.ralrilor.app.filemanager.ui.activity.HomeActivity home = DocumentJobsTest.home();
        DocumentJobsTest.tapText(home.getWindow().getDecorView(), t);
        Intent intent = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        System.out.println("DBG " + t + " " + intent + " " + (intent == null ? "" : intent.getExtras().get("rootdata")));
        DocumentActivity a = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(20); DocumentJobsTest.idle(); }
        System.out.println("DBG adapter=" + a.getAdapter() + " frags=" + a.getSupportFragmentManager().getFragments() + " finishing=" + a.isFinishing());
        if (a.getAdapter() != null) System.out.println("DBG items=" + a.getAdapter().getItems());
        }
    }
}
