/*
 * Runs a storage scan screen. initTitleBars binds the views and calls startScan, which checks the
 * storage permission, starts two scan services, puts every view into its loading state and posts a
 * polling task on the path text view. While the static scanService reports scanning, the task
 * shows the name of the current file every refreshDelay milliseconds. Once the service is null or
 * idle, the saved per-category sizes are shown and summed, and the activity opens the analysis
 * screen and finishes. onDestroy removes any pending task so it cannot run after teardown.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.cleaner.ScanService;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.ScanItemView;
import com.ralrilor.app.filemanager.view.StorageScanView;

import java.io.File;

@LayoutId(R.layout.activity_storage_scan)
public class StorageScanActivity extends ComnActivity {
    StorageScanView storageScanView;
    TextView pathText;
    TextView stateText;
    ScanItemView largeFileItem;
    ScanItemView apkFileItem;
    ScanItemView repeatFileItem;
    ScanItemView tempFileItem;
    TextView stopScanText;
    ScanProgressTask progressTask;
    /**
     * Static field that the progress task reads for the scanning state and the current path. It is
     * read here but never assigned in this class.
     */
    public static NativeScanService scanService;
    /**
     * Milliseconds between polls, used both for the first post and for every repost.
     */
    private long refreshDelay = 50;

    /**
     * Fills in the summary, stops every animation, logs the event, then opens
     * StorageAnalysisActivity. overridePendingTransition follows finish so the slide animation
     * applies to this exit.
     */
    private void showResult(String scanSize) {
        pathText.setText(String.format(getString(R.string.scan_find_size), scanSize));
        stopScanText.setText(R.string.check_result);
        stateText.setText(R.string.disk_complete_analyzing);
        storageScanView.stopScan();
        largeFileItem.finishLoading();
        apkFileItem.finishLoading();
        repeatFileItem.finishLoading();
        tempFileItem.finishLoading();
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DISK_ANALYSIS_RESULT);
        ActivityUtils.startActivity(StorageAnalysisActivity.class);
        finish();
        overridePendingTransition(R.anim.anim_bottom_in, R.anim.anim_top_out);
    }

    private void showScanning() {
        stopScanText.setText(R.string.stop_scan);
        stateText.setText(R.string.disk_clean_analyzing);
        storageScanView.startScan();
        largeFileItem.startLoading();
        apkFileItem.startLoading();
        repeatFileItem.startLoading();
        tempFileItem.startLoading();
    }

    private void startScan() {
        // Without the storage permission no service is started and no task is posted, so
        // progressTask stays null, which onDestroy checks.
        if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.STORAGE))) {
            ToastUtils.showShort(R.string.missing_read_sd_permission);
            finish();
            return;
        }
        Intent intent = new Intent(this, NativeScanService.class);
        startService(intent);
        startService(new Intent(this, ScanService.class));
        showScanning();
        startProgressUpdates();
    }

    private void showSavedSizes() {
        // Each key defaults to 0L when absent, so a category that was never saved shows as zero
        // and adds nothing to the total.
        long largeFileSpaceSize = SharedPrefs.getLong(this, "pre_key_large_file_space", 0L);
        long apkSpaceSize = SharedPrefs.getLong(this, "pre_key_apk_space", 0L);
        long repeatFileSpaceSize = SharedPrefs.getLong(this, "pre_key_repeat_space", 0L);
        long temporaryFileSpaceSize = SharedPrefs.getLong(this, "pre_key_cache_space", 0L);
        largeFileItem.setStatus(FileUtils.convertToHumanReadableSize(this, largeFileSpaceSize));
        apkFileItem.setStatus(FileUtils.convertToHumanReadableSize(this, apkSpaceSize));
        repeatFileItem.setStatus(FileUtils.convertToHumanReadableSize(this, repeatFileSpaceSize));
        tempFileItem.setStatus(FileUtils.convertToHumanReadableSize(this,temporaryFileSpaceSize));
        // The total is the plain sum of the four saved byte counts; for example 100 + 20 + 5 + 0
        // gives 125 bytes before formatting.
        long scanFileSize = largeFileSpaceSize + apkSpaceSize + repeatFileSpaceSize + temporaryFileSpaceSize;
        showResult(FileUtils.convertToHumanReadableSize(this, scanFileSize));
    }

    private void startProgressUpdates() {
        progressTask = new ScanProgressTask(pathText);
        // The first check runs 50 ms after start. If scanService is still null by then, the saved
        // totals are shown at once.
        pathText.postDelayed(progressTask, refreshDelay);
    }

    // Shows the file currently being scanned while the scan runs, then the saved totals.
    class ScanProgressTask implements Runnable {
        private String scanFormat;
        private TextView textView;

        private ScanProgressTask(TextView textView) {
            this.textView = textView;
            this.scanFormat = textView.getContext().getString(R.string.doing_scan_file);
        }

        @Override
        public void run() {
            try {
                if (null != scanService && scanService.isScanning()) {
                    try {
                        String path = scanService.getScanPath();
                        // Keeps only the last path segment, so "/sdcard/Download/a.apk" becomes
                        // "a.apk". A path with no separator is shown whole.
                        int lastSeparator = path.lastIndexOf(File.separatorChar);
                        if (lastSeparator >= 0) {
                            path = path.substring(lastSeparator + 1);
                        }
                        textView.setText(String.format(scanFormat, path));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Reposts itself, so the chain runs until the service is absent or no longer
                    // scanning.
                    pathText.postDelayed(this, refreshDelay);
                } else {
                    showSavedSizes();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        storageScanView = (StorageScanView) findViewById(R.id.ssv_scan);
        pathText = (TextView) findViewById(R.id.tv_scan_path);
        stateText = (TextView) findViewById(R.id.tv_scan_state);
        largeFileItem = (ScanItemView) findViewById(R.id.siv_large_file);
        apkFileItem = (ScanItemView) findViewById(R.id.siv_apk_file);
        repeatFileItem = (ScanItemView) findViewById(R.id.siv_repeat_file);
        tempFileItem = (ScanItemView) findViewById(R.id.siv_temp_file);
        stopScanText = (TextView) findViewById(R.id.tv_stop_scan);
        // The stop button only finishes the activity, and onDestroy then cancels the pending poll.
        stopScanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        largeFileItem.setNameRes(R.string.find_large_file);
        apkFileItem.setNameRes(R.string.find_apk_file);
        repeatFileItem.setNameRes(R.string.find_repeat_file);
        tempFileItem.setNameRes(R.string.find_temp_file);
        // Called last so every view is bound before showScanning and the progress task use it.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressTask != null) {
            // Stops a queued poll from touching views or calling finish after the activity is
            // destroyed.
            pathText.removeCallbacks(progressTask);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
