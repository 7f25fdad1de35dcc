/*
 * Displays the results of a storage scan, reading every size from SharedPrefs under fixed keys and
 * drawing them into four result cards, a horizontal usage bar, a used-percentage label and a
 * free-space label. initTitleBars finds the views, registers with EventBus and fills both the
 * cards and the chart. Taps on a card or its button go through handleClickEvent, which opens
 * AnalysisFileListActivity with a scan type code and the stored size for that card. A
 * FileDeleteMessage recomputes only the card sizes and total; the chart keeps the values it was
 * drawn with.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileDeleteMessage;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.view.AnalysisResultItemView;
import com.ralrilor.app.filemanager.view.DiskHorizontalProgressView;
import com.ralrilor.app.filemanager.view.StorageSizeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 扫描结果页面
 *
 */
@LayoutId(value = R.layout.activity_storage_analysis)
public class StorageAnalysisActivity extends ComnActivity implements View.OnClickListener, AnalysisResultItemView.OnBtnClickListener {


    /**
     * The four result cards are assigned in initTitleBars rather than findViews, and updateTotal
     * and handleClickEvent both need them set first.
     */
    private AnalysisResultItemView largeFilesCard;
    private AnalysisResultItemView redundancyFilesCard;
    private AnalysisResultItemView apkFilesCard;
    private AnalysisResultItemView repeatFilesCard;

    private DiskHorizontalProgressView storageProgressView;
    private TextView percentText;
    private TextView usefulText;
    private TextView totalFindText;

    /**
     * Each of these shows one category's size as human-readable text, filled in by
     * changeStorageChart.
     */
    private StorageSizeView imageSizeView;
    private StorageSizeView docSizeView;
    private StorageSizeView audioSizeView;
    private StorageSizeView appsSizeView;
    private StorageSizeView videoSizeView;
    private StorageSizeView otherSizeView;
    /**
     * 更新各结果卡片的大小以及总共发现的大小
     */
    private void updateTotal() {
        // A category adds to the total only when its stored size is nonzero; a zero size clears
        // that card's second title instead. For example, large 300 MB, apk 0, cache 50 MB and
        // repeat 0 give a 350 MB total, and the apk and repeat cards show no size.
        long totalSpace = 0;
        long largeFileSpace = SharedPrefs.getLong(this, "pre_key_large_file_space", 0L);
        if (largeFileSpace == 0) {
            largeFilesCard.setSecondTitle("");
        } else {
            totalSpace = totalSpace + largeFileSpace;

            String totalSpaceSpace = FileUtils.convertToHumanReadableSize(this, largeFileSpace);
            largeFilesCard.setSecondTitle("(" + totalSpaceSpace + ")");
        }

        long apkSpace = SharedPrefs.getLong(this, "pre_key_apk_space", 0L);
        if (apkSpace == 0) {
            apkFilesCard.setSecondTitle("");
        } else {
            totalSpace = totalSpace + apkSpace;

            String totalSpaceSpace = FileUtils.convertToHumanReadableSize(this, apkSpace);
            apkFilesCard.setSecondTitle("(" + totalSpaceSpace + ")");
        }

        long cacheSpace = SharedPrefs.getLong(this, "pre_key_cache_space", 0L);
        if (cacheSpace == 0) {
            redundancyFilesCard.setSecondTitle("");
        } else {
            totalSpace = totalSpace + cacheSpace;

            String totalSpaceSpace = FileUtils.convertToHumanReadableSize(this, cacheSpace);
            redundancyFilesCard.setSecondTitle("(" + totalSpaceSpace + ")");
        }

        long repeatSpace = SharedPrefs.getLong(this, "pre_key_repeat_space", 0L);
        if (repeatSpace == 0) {
            repeatFilesCard.setSecondTitle("");
        } else {
            totalSpace = totalSpace + repeatSpace;

            String totalSpaceSpace = FileUtils.convertToHumanReadableSize(this, repeatSpace);
            repeatFilesCard.setSecondTitle("(" + totalSpaceSpace + ")");
        }

        // This runs even when all four sizes are zero, so the total label is always rewritten with
        // the formatted value of 0.
        String total = FileUtils.convertToHumanReadableSize(this, totalSpace);
        totalFindText.setText(String.format(getString(R.string.scan_find_size), total));
    }


    /**
     * The id comes from either a whole-card click or a card button press; an id matching none of
     * the four cases starts nothing.
     */
    private void handleClickEvent(int id) {
        Intent intent = new Intent(this, AnalysisFileListActivity.class);
        switch (id) {
            case R.id.large_files_card:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_ENTER);
                // The scan type codes passed on are 0 for large files, 2 for redundancy, 1 for apk
                // and 4 for repeat files. The redundancy card reads its size from the cache key.
                intent.putExtra("scan_type", 0);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(this, "pre_key_large_file_space", 0L));
                startActivity(intent);
                break;
            case R.id.redundancy_files_card:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REDUNDANCY_FILE_ENTER);
                intent.putExtra("scan_type", 2);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(this, "pre_key_cache_space", 0L));
                startActivity(intent);
                break;
            case R.id.apk_files_card:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APK_FILE_ENTER);
                intent.putExtra("scan_type", 1);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(this, "pre_key_apk_space", 0L));
                startActivity(intent);
                break;
            case R.id.repeat_files_card:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REPEAT_FILE_ENTER);
                intent.putExtra("scan_type", 4);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(this, "pre_key_repeat_space", 0L));
                startActivity(intent);
                break;
        }
    }


    private void changeStorageChart() {
        long usedSize = SharedPrefs.getLong(this, "pre_key_used_space", 0L);
        // The total defaults to 1 instead of 0, so the divisions below stay finite when no total
        // has been stored yet.
        long totalSize = SharedPrefs.getLong(this, "pre_key_total_space", 1L);
        long imageSize = SharedPrefs.getLong(this, "pre_key_image_space", 0L);
        long audioSize = SharedPrefs.getLong(this, "pre_key_audio_space", 0L);
        long videoSize = SharedPrefs.getLong(this, "pre_key_video_space", 0L);
        long docSize = SharedPrefs.getLong(this, "pre_key_doc_space", 0L);
        long apkSize = SharedPrefs.getLong(this, "pre_key_apk_space", 0L);
        long otherSize = SharedPrefs.getLong(this, "pre_key_other_space", 0L);
        // Each ratio is the category's share of total space, divided in double and then narrowed
        // to float. For example, 16 GB of images on a 64 GB total gives 0.25.
        float imageRatio = (float) ((double) imageSize / (double) totalSize);
        float apkRatio = (float) ((double) apkSize / (double) totalSize);
        float audioRatio = (float) ((double) audioSize / (double) totalSize);
        float videoRatio = (float) ((double) videoSize / (double) totalSize);
        float docRatio = (float) ((double) docSize / (double) totalSize);
        float otherRatio = (float) ((double) otherSize / (double) totalSize);
        // The argument order is image, apk, audio, video, doc, other. The apps category is drawn
        // from the apk size.
        storageProgressView.setRatios(imageRatio, apkRatio, audioRatio, videoRatio, docRatio, otherRatio);

        // The percentage is truncated, not rounded. For example, 40 of 64 units used is 62.5,
        // which shows as "62%".
        int percent = (int) ((double) usedSize / (double) totalSize * 100);
        String percentDes = percent + "%";
        SpannableString ss = new SpannableString(percentDes);
        // Only the last character, the "%" sign, gets the 30dp size; the true flag makes the size
        // device-independent pixels.
        ss.setSpan(new AbsoluteSizeSpan(30, true), ss.length() - 1, ss.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        percentText.setText(ss);
        // The free space is total minus used, so it is never recomputed from the category sizes.
        long usefulSpace = totalSize - usedSize;
        String[] size = FileHelper.convertSizeToParts(this, usefulSpace);
        // The free-space label is set only when the size splits into at least a number and a unit;
        // otherwise it keeps its previous text.
        if (size.length > 1) {
            String formatStr = getString(R.string.free_space, size[0] + size[1]);
            // The text before the first match of the number gives the offset where the number
            // starts in the formatted string.
            String[] splited = formatStr.split(size[0]);
            int length = splited[0].length();
            SpannableString span = new SpannableString(formatStr);
            // The span runs from the number's start to the end of the string minus the unit's
            // length (one character, or two otherwise), so only the number is enlarged to 18dp.
            // This relies on the unit being the last characters of the formatted string.
            if (size[1].length() == 1) {
                span.setSpan(new AbsoluteSizeSpan(18, true), length,
                        formatStr.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                span.setSpan(new AbsoluteSizeSpan(18, true), length,
                        formatStr.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            usefulText.setText(span);
        }
        imageSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, imageSize));
        audioSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, audioSize));
        videoSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, videoSize));
        docSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, docSize));
        appsSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, apkSize));
        otherSizeView.setSizeText(FileUtils.convertToHumanReadableSize(this, otherSize));
    }

    private void findViews() {
        // This finds the chart and category views; the cards are looked up separately in
        // initTitleBars.
        storageProgressView = (DiskHorizontalProgressView) findViewById(R.id.dhpv_progress);
        percentText = (TextView) findViewById(R.id.tv_space_percent);
        usefulText = (TextView) findViewById(R.id.tv_space_useful);
        totalFindText = (TextView) findViewById(R.id.tv_total_find);
        imageSizeView = findViewById(R.id.storage_size_image);
        docSizeView = findViewById(R.id.storage_size_doc);
        audioSizeView = findViewById(R.id.storage_size_audio);
        appsSizeView = findViewById(R.id.storage_size_apps);
        videoSizeView = findViewById(R.id.storage_size_video);
        otherSizeView = findViewById(R.id.storage_size_other);
    }

    /**
     * MAIN mode makes EventBus deliver on the main thread, so updateTotal can touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void FileDeleteEvent(FileDeleteMessage messgae) {
        if (messgae != null) {
            //文件删除后刷新各结果卡片的大小
            updateTotal();
        }
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // Registering here must stay paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        findViews();
        largeFilesCard = (AnalysisResultItemView) findViewById(R.id.large_files_card);
        redundancyFilesCard = (AnalysisResultItemView) findViewById(R.id.redundancy_files_card);
        apkFilesCard = (AnalysisResultItemView) findViewById(R.id.apk_files_card);
        repeatFilesCard = (AnalysisResultItemView) findViewById(R.id.repeat_files_card);
        // This sets the down-focus order for key navigation as large to redundancy to apk to
        // repeat; the repeat card gets no next-down id here.
        largeFilesCard.setNextFocusDownId(R.id.redundancy_files_card);
        redundancyFilesCard.setNextFocusDownId(R.id.apk_files_card);
        apkFilesCard.setNextFocusDownId(R.id.repeat_files_card);
        // Both the card's own button and a click on the whole card lead to handleClickEvent, so
        // either one opens the list.
        largeFilesCard.setOnBtnClickListener(this);
        redundancyFilesCard.setOnBtnClickListener(this);
        apkFilesCard.setOnBtnClickListener(this);
        repeatFilesCard.setOnBtnClickListener(this);
        largeFilesCard.setOnClickListener(this);
        redundancyFilesCard.setOnClickListener(this);
        apkFilesCard.setOnClickListener(this);
        repeatFilesCard.setOnClickListener(this);
        // Both fill methods read only SharedPrefs and views found above, so they need findViews
        // and the card lookups done first.
        updateTotal();
        changeStorageChart();
    }

    @Override
    public void onButtonClick(int viewId) {
        handleClickEvent(viewId);
    }

    @Override
    public void onClick(View v) {
        handleClickEvent(v.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this unregister, the default EventBus would keep a reference to the destroyed
        // activity and keep delivering delete events to it.
        EventBus.getDefault().unregister(this);
    }
}
