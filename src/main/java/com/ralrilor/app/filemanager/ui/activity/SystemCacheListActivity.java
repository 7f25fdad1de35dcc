/*
 * Runs the cache-cleaning screen. Three cache groups from the app-wide systemCacheFiles list
 * appear as expandable sections with group and item checkboxes, and the checked entries are
 * gathered in selectedCaches. initTitleBars binds the views and calls initData, which fills the
 * adapters and selects all three groups. The clean button starts a worker thread that passes each
 * selected path to NativeScanService.deleteFiles and lowers remainingSize, while a 50 ms timer
 * posts progress to scanHandler. When remainingSize reaches zero, the handler prunes the deleted
 * entries, stores the new group sizes, plays a finishing animation, and then shows a rating dialog
 * or closes.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.constants.Constants;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.CacheInfo;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.SystemCacheInfo;
import com.ralrilor.app.filemanager.model.SystemCacheItemInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.DeleteAnimator;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SystemCacheAdapter;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SystemCacheDelegate;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.FiveStarDialog;
import com.ralrilor.app.filemanager.view.StorageSpaceCleanView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Views numbered 1 to 3 belong to groups 0 to 2 of systemCacheFiles. List 3 shows only the
 * children of group 2's first entry, while lists 1 and 2 show whole entries.
 */
@LayoutId(value = R.layout.activity_system_cache_list)
public class SystemCacheListActivity extends SelectActivity implements View.OnClickListener {

    /**
     * The same list object is passed to every row delegate. selectItems fills it, updateCleanState
     * and sumSize read it, the delete thread copies it, and finishScan uses it to choose which
     * entries to remove. selectItems checks contains before adding, so no entry is listed twice.
     */
    public List<CacheInfo> selectedCaches = new ArrayList<>();

    private TextView sizeText;
    private TextView unitText;
    private TextView cleanButton;
    private TextView cleanTipsText;
    private LinearLayout spaceStateLayout;
    private RelativeLayout sizeUnitLayout;
    private NestedScrollView contentScrollView;
    private StorageSpaceCleanView spaceCleanView;

    /**
     * Created in startClean with one spinner per group status icon, and cancelled only when
     * scanHandler receives message 2.
     */
    private RotateAnimation rotate1, rotate2, rotate3;
    /**
     * Drive the finishing sequence: first a vertical slide, then a half turn around the Y axis
     * that the slide's end listener starts.
     */
    private ObjectAnimator translateAnimator, rotateAnimator;

    private LinearLayout titleLayout1, titleLayout2, titleLayout3;
    private TextView cacheTypeText1, cacheTypeText2, cacheTypeText3;
    private TextView cacheSizeText1, cacheSizeText2, cacheSizeText3;

    private ImageView scanState1, scanState2, scanState3;
    private CheckBox selectBox1, selectBox2, selectBox3;

    private RecyclerView fileList1, fileList2, fileList3;
    private ComnAdapter<SystemCacheItemInfo> adapter1, adapter2;
    private ComnAdapter<CacheInfo> adapter3;

    /**
     * totalSize is the sum of the selected sizes when cleaning starts. remainingSize starts equal
     * to it and is lowered by the worker thread. The timer task and the handler read it, and the
     * worker's final reset to 0 is what ends the run.
     */
    private long totalSize, remainingSize;

    /**
     * Assigned on the worker thread and cancelled from the handler once message 2 arrives.
     */
    private Timer scanTimer;

    /**
     * Adds up the size field of each entry, and an empty list gives 0. For example, entries of 300
     * and 700 give 1000.
     */
    private long sumSize(List<CacheInfo> cacheInfos) {
        long cacheContentSize = 0;
        for (CacheInfo cacheInfo : cacheInfos) {
            cacheContentSize += cacheInfo.size;
        }
        return cacheContentSize;
    }

    /**
     * Flips the list between VISIBLE and GONE, where any state other than VISIBLE, including
     * INVISIBLE, becomes VISIBLE. The arrow icon is then chosen from the new state: open when the
     * list is shown, close when it is hidden.
     */
    private void toggleSection(RecyclerView list, TextView titleText) {
        int visibility = list.getVisibility();
        list.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        titleText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(list.getVisibility() == View.VISIBLE ?
                        R.drawable.icon_item_open : R.drawable.icon_item_close), null);
    }

    /**
     * The delete animator plays removals over 1000 ms. Nested scrolling is turned off so the list
     * moves with the enclosing NestedScrollView instead of scrolling on its own.
     */
    private void setupRecycler(RecyclerView recycler, ComnAdapter adapter) {
        DeleteAnimator deleteAnimator = new DeleteAnimator(null);
        deleteAnimator.setRemoveDuration(1000);
        recycler.setItemAnimator(deleteAnimator);
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    /**
     * Each turn takes 800 ms. Because fill-after is false, the icon drops back to its unrotated
     * pose once the spin is cancelled.
     */
    private void startRotation(View view, RotateAnimation rotate) {
        rotate.setDuration(800);
        // The spin only stops when message 2 cancels it.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(false);
        view.setAnimation(rotate);
        rotate.start();
    }

    /**
     * Relies on List.contains, so CacheInfo equality decides membership, and each check is a
     * linear scan.
     */
    private boolean isCacheSelected(CacheInfo cacheInfo) {
        return selectedCaches.contains(cacheInfo);
    }

    /**
     * Does nothing, and skips updateCleanState, when groupPosition is past the end of
     * systemCacheFiles or the group has no entries. Groups 0 and 1 set each entry's own flag and
     * select all its children. Group 2 selects only the children of its first entry and leaves
     * that entry's flag as it is.
     */
    private void selectGroup(int groupPosition, boolean isChecked) {
        if (DApp.getInstance().systemCacheFiles.size() > groupPosition) {
            List<SystemCacheItemInfo> cacheInfos = DApp.getInstance().systemCacheFiles
                    .get(groupPosition).cacheContent.cacheInfos;
            if (FileHelper.isNotEmpty(cacheInfos)) {
                switch (groupPosition) {
                    case 0:
                    case 1:
                        for (SystemCacheItemInfo itemCacheInfo : cacheInfos) {
                            itemCacheInfo.isChecked = isChecked;
                            selectItems(itemCacheInfo.cacheItemInfos, isChecked);
                        }
                        break;
                    case 2:
                        selectItems(cacheInfos.get(0).cacheItemInfos, isChecked);
                        break;
                    default:
                        break;
                }
                // isDel is false here, so only the totals, group checkboxes, button state and list
                // redraws are refreshed. The item flags were already set directly above.
                updateCleanState(selectedCaches, false);
            }
        }
    }

    /**
     * Skips a null or empty list. Each child's flag follows isChecked, and the shared selection
     * gains or loses that child, without duplicates and without trying to remove an entry that is
     * absent.
     */
    private void selectItems(List<CacheInfo> cacheInfos, boolean isChecked) {
        if (FileHelper.isNotEmpty(cacheInfos)) {
            for (CacheInfo cacheInfo : cacheInfos) {
                cacheInfo.isChecked = isChecked;
                if (isChecked) {
                    if (!isCacheSelected(cacheInfo)) {
                        selectedCaches.add(cacheInfo);
                    }
                } else {
                    if (isCacheSelected(cacheInfo)) {
                        selectedCaches.remove(cacheInfo);
                    }
                }
            }
        }
    }

    /**
     * Fills the screen from the stored per-group sizes, using 0 when a key is missing. The sum of
     * the three is shown split into number and unit, and the progress view starts full at that
     * sum. On a first call selectedCaches is still empty, so the clean button starts disabled. The
     * selectGroup calls at the end then enable it through updateCleanState.
     */
    private void initData() {
        long cacheSpace1 = SharedPrefs.getLong(this, "pre_key_systemcache_space", 0L);
        long cacheSpace2 = SharedPrefs.getLong(this, "pre_key_appuninstall_space", 0L);
        long cacheSpace3 = SharedPrefs.getLong(this, "pre_key_adtrash_space", 0L);
        cacheSizeText1.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace1));
        cacheSizeText2.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace2));
        cacheSizeText3.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace3));
        long cacheSpace = cacheSpace1 + cacheSpace2 + cacheSpace3;
        String[] size = FileHelper.convertSizeToParts(this, cacheSpace);
        sizeText.setText(size[0]);
        unitText.setText(size[1]);
        spaceCleanView.setUsage(cacheSpace, cacheSpace);
        cleanButton.setEnabled(FileHelper.isNotEmpty(selectedCaches));

        // A tap on a row only flips that row's cb_select checkbox, if the row has one. The item is
        // fetched only for the null check. A long press returns true, so it is consumed with no
        // action.
        adapter1 = new ComnAdapter<SystemCacheItemInfo>(this).addCell(new SystemCacheDelegate(this, selectedCaches)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View parent, RecyclerView.ViewHolder holder, int position) {
                SystemCacheItemInfo info = (SystemCacheItemInfo) getAdapter().getItems().get(position);
                CheckBox checkBox = (CheckBox) ((ComnHolder) holder).findView(R.id.cb_select);
                if(checkBox != null && info != null){
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }else{
                        checkBox.setChecked(true);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View parent, RecyclerView.ViewHolder holder, int position) {
                return true;
            }
        });

        // Same tap handling as the first list, applied to group 1's entries.
        adapter2 = new ComnAdapter<SystemCacheItemInfo>(this).addCell(new SystemCacheDelegate(this, selectedCaches)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View parent, RecyclerView.ViewHolder holder, int position) {
                SystemCacheItemInfo info = (SystemCacheItemInfo) getAdapter().getItems().get(position);
                CheckBox checkBox = (CheckBox) ((ComnHolder) holder).findView(R.id.cb_select);
                if(checkBox != null && info != null){
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }else{
                        checkBox.setChecked(true);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View parent, RecyclerView.ViewHolder holder, int position) {
                return true;
            }
        });

        // Same tap handling, but rows are the CacheInfo children shown through SystemCacheAdapter
        // for group 2.
        adapter3 = new ComnAdapter<CacheInfo>(this).addCell(new SystemCacheAdapter(this, selectedCaches)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View parent, RecyclerView.ViewHolder holder, int position) {
                CacheInfo info = (CacheInfo) getAdapter().getItems().get(position);
                CheckBox checkBox = (CheckBox) ((ComnHolder) holder).findView(R.id.cb_select);
                if(checkBox != null && info != null){
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }else{
                        checkBox.setChecked(true);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View parent, RecyclerView.ViewHolder holder, int position) {
                return true;
            }
        });
        // The adapters must exist before this point, since each list is attached to its adapter
        // here.
        setupRecycler(fileList1, adapter1);
        setupRecycler(fileList2, adapter2);
        setupRecycler(fileList3, adapter3);

        // Group 2's list gets the children of its first entry, which is the same subset that
        // selectGroup(2, ...) acts on. Missing groups leave their adapter without items.
        List<DocumentInfo> cacheContents = DApp.getInstance().systemCacheFiles;
        if (FileHelper.isNotEmpty(cacheContents)) {
            adapter1.setItems(cacheContents.get(0).cacheContent.cacheInfos);
            if (cacheContents.size() > 1) {
                adapter2.setItems(cacheContents.get(1).cacheContent.cacheInfos);
            }
            if (cacheContents.size() > 2) {
                List<SystemCacheItemInfo> cacheInfos = cacheContents.get(2).cacheContent.cacheInfos;
                if (FileHelper.isNotEmpty(cacheInfos)) {
                    adapter3.setItems(cacheInfos.get(0).cacheItemInfos);
                }
            }
        }
        // The boxes are ticked first. Each selectGroup call then runs updateCleanState, which can
        // untick a box again when the selected size differs from the stored one. A group with no
        // entries returns early, so its box stays ticked.
        selectBox1.setChecked(true);
        selectBox2.setChecked(true);
        selectBox3.setChecked(true);
        selectGroup(0, true);
        selectGroup(1, true);
        selectGroup(2, true);
    }

    /**
     * Binds every view before calling initData, because initData and the listeners it sets up use
     * these fields.
     */
    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        titleBar.setRightVisiable(false);
        titleBar.setTitle(getTitleText());
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        spaceStateLayout = (LinearLayout) findViewById(R.id.ll_space_state);
        sizeUnitLayout = (RelativeLayout) findViewById(R.id.rl_size_unit);
        cleanTipsText = (TextView) findViewById(R.id.tv_clean_tips);
        contentScrollView = (NestedScrollView) findViewById(R.id.nsv_content);
        spaceCleanView = (StorageSpaceCleanView) findViewById(R.id.ssc_space_state);
        sizeText = (TextView) findViewById(R.id.tv_size);
        unitText = (TextView) findViewById(R.id.tv_unit);
        cleanButton = (TextView) findViewById(R.id.tv_clean);
        titleLayout1 = (LinearLayout) findViewById(R.id.ll_title1);
        titleLayout2 = (LinearLayout) findViewById(R.id.ll_title2);
        titleLayout3 = (LinearLayout) findViewById(R.id.ll_title3);
        cacheTypeText1 = (TextView) findViewById(R.id.tv_cache_type1);
        cacheTypeText2 = (TextView) findViewById(R.id.tv_cache_type2);
        cacheTypeText3 = (TextView) findViewById(R.id.tv_cache_type3);

        // Header rows expand or collapse their list, and item rows toggle the whole group. Both
        // are routed through onClick.
        titleLayout1.setOnClickListener(this);
        titleLayout2.setOnClickListener(this);
        titleLayout3.setOnClickListener(this);

        findViewById(R.id.ll_item1).setOnClickListener(this);
        findViewById(R.id.ll_item2).setOnClickListener(this);
        findViewById(R.id.ll_item3).setOnClickListener(this);

        cacheSizeText1 = (TextView) findViewById(R.id.tv_cache_size1);
        cacheSizeText2 = (TextView) findViewById(R.id.tv_cache_size2);
        cacheSizeText3 = (TextView) findViewById(R.id.tv_cache_size3);

        scanState1 = (ImageView) findViewById(R.id.iv_scan_state1);
        scanState2 = (ImageView) findViewById(R.id.iv_scan_state2);
        scanState3 = (ImageView) findViewById(R.id.iv_scan_state3);

        selectBox1 = (CheckBox) findViewById(R.id.cb_select1);
        selectBox2 = (CheckBox) findViewById(R.id.cb_select2);
        selectBox3 = (CheckBox) findViewById(R.id.cb_select3);

        fileList1 = (RecyclerView) findViewById(R.id.rv_file1);
        fileList2 = (RecyclerView) findViewById(R.id.rv_file2);
        fileList3 = (RecyclerView) findViewById(R.id.rv_file3);

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClean();
            }
        });

        initData();
    }

    /**
     * Sums the listed entries per group by cacheType, and types other than 0, 1 and 2 are ignored.
     * For example, selected type-0 entries of 200 and 300 show 500 in group 1's size text. Box 1
     * is then ticked if the stored group size is 500 and unticked if it is 800. The clean button
     * is enabled exactly when the list is non-empty.
     */
    public void updateCleanState(List<CacheInfo> cacheInfos, boolean isDel) {
        long cacheSpace1 = 0, cacheSpace2 = 0, cacheSpace3 = 0;
        for (CacheInfo cacheInfo : cacheInfos) {
            if (cacheInfo.cacheType == 0) {
                cacheSpace1 += cacheInfo.size;
            } else if (cacheInfo.cacheType == 1) {
                cacheSpace2 += cacheInfo.size;
            } else if (cacheInfo.cacheType == 2) {
                cacheSpace3 += cacheInfo.size;
            }
        }
        cacheSizeText1.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace1));
        cacheSizeText2.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace2));
        cacheSizeText3.setText(FileUtils.convertToHumanReadableSize(this, cacheSpace3));
        // A group counts as fully selected when its selected size equals the stored group size
        selectBox1.setChecked(cacheSpace1 == SharedPrefs.getLong(this, "pre_key_systemcache_space", 0L));
        selectBox2.setChecked(cacheSpace2 == SharedPrefs.getLong(this, "pre_key_appuninstall_space", 0L));
        selectBox3.setChecked(cacheSpace3 == SharedPrefs.getLong(this, "pre_key_adtrash_space", 0L));
        cleanButton.setEnabled(FileHelper.isNotEmpty(cacheInfos));

        // Brings the item flags in groups 0 and 1 in line with cacheInfos, and assumes
        // systemCacheFiles has at least two entries. Group 0 also rewrites each child's flag, while
        // group 1 sets only the parent's. Group 2 is left as it is.
        if (isDel) {
            List<SystemCacheItemInfo> cacheInfos1 = DApp.getInstance().systemCacheFiles.get(0).cacheContent.cacheInfos;
            List<SystemCacheItemInfo> cacheInfos2 = DApp.getInstance().systemCacheFiles.get(1).cacheContent.cacheInfos;
            for (SystemCacheItemInfo itemCacheInfo : cacheInfos1) {
                boolean isAllDeleted = true;
                for (CacheInfo cacheInfo : itemCacheInfo.cacheItemInfos) {
                    if (!cacheInfos.contains(cacheInfo)) {
                        isAllDeleted = false;
                        cacheInfo.isChecked = false;
                    } else {
                        cacheInfo.isChecked = true;
                    }
                }
                itemCacheInfo.isChecked = isAllDeleted;
            }
            for (SystemCacheItemInfo itemCacheInfo : cacheInfos2) {
                boolean isAllDeleted = true;
                for (CacheInfo cacheInfo : itemCacheInfo.cacheItemInfos) {
                    if (!cacheInfos.contains(cacheInfo)) {
                        isAllDeleted = false;
                        break;
                    }
                }
                itemCacheInfo.isChecked = isAllDeleted;
            }
        }

        // All three lists are redrawn so that rows pick up the changed flags and selection.
        adapter1.notifyDataSetChanged();
        adapter2.notifyDataSetChanged();
        adapter3.notifyDataSetChanged();
    }

    /**
     * Locks the screen into cleaning mode. It hides the button, disables the section headers,
     * collapses the lists, removes their arrows, and swaps each group checkbox for a spinning
     * status icon. It then shows the progress view and starts the worker thread.
     */
    private void startClean() {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ONE_CLICK_CLEAN);
        cleanButton.setVisibility(View.GONE);
        titleLayout1.setEnabled(false);
        titleLayout2.setEnabled(false);
        titleLayout3.setEnabled(false);
        fileList1.setVisibility(View.GONE);
        fileList2.setVisibility(View.GONE);
        fileList3.setVisibility(View.GONE);
        cacheTypeText1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        cacheTypeText2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        cacheTypeText3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        selectBox1.setVisibility(View.GONE);
        selectBox2.setVisibility(View.GONE);
        selectBox3.setVisibility(View.GONE);
        scanState1.setVisibility(View.VISIBLE);
        scanState2.setVisibility(View.VISIBLE);
        scanState3.setVisibility(View.VISIBLE);
        // Taken from the selection before the worker runs, so the progress view starts full and
        // shrinks as remainingSize falls.
        totalSize = sumSize(selectedCaches);
        remainingSize = totalSize;
        // A full 0 to 360 degree turn pivoting on the icon's own centre (0.5 of its width and
        // height).
        rotate1 = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate2 = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate3 = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        startRotation(scanState1, rotate1);
        startRotation(scanState2, rotate2);
        startRotation(scanState3, rotate3);
        spaceStateLayout.setVisibility(View.VISIBLE);
        sizeUnitLayout.setVisibility(View.GONE);
        spaceCleanView.setUsage(remainingSize, totalSize);
        startScanThread();
    }

    /**
     * Deletion runs off the main thread. The timer only samples remainingSize and posts messages,
     * so the handler does all view updates on the main thread.
     */
    private void startScanThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanTimer = new Timer();
                // Reports progress every 50 ms; message 2 signals that deletion has finished and is
                // sent once, as the task then cancels itself
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (remainingSize == 0) {
                            scanHandler.sendEmptyMessage(2);
                            cancel();
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = remainingSize;
                            scanHandler.sendMessage(msg);
                        }
                    }
                };
                // The first tick fires at once, then one tick every 50 ms.
                scanTimer.schedule(timerTask, 0, 50);
                if (FileHelper.isNotEmpty(selectedCaches)) {
                    // The loop works on a snapshot of the selection, so it is unaffected by later
                    // changes to selectedCaches.
                    List<CacheInfo> infos = new ArrayList<>(selectedCaches);
                    for(CacheInfo cacheInfo:infos){
                        NativeScanService.deleteFiles(cacheInfo.path);
                        // Never lets the counter go below zero. For example, with 500 remaining
                        // and a 700 entry, the subtraction is skipped and 500 stays.
                        if(remainingSize >= cacheInfo.size){
                            remainingSize -= cacheInfo.size;
                        }
                    }
                }
                // Forced to zero after the loop, so the next tick sends message 2 even when the
                // sizes did not add up or nothing was selected.
                remainingSize = 0;
            }
        }).start();
    }



    /**
     * Created by the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that builds the activity. Message 1 redraws progress from the current
     * remainingSize field; the value in msg.obj is not read.
     */
    @SuppressLint("HandlerLeak")
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                spaceCleanView.setUsage(remainingSize, totalSize);
            }
            // Ends the run. It prunes the data, stops the timer and the spinners, and shows the
            // finish icons. After one second it hides the list and slides the progress view down.
            // For example, with a screen height of 1920, a layout of 600 and a title bar of 150,
            // the slide is (1920 - 600 - 300) / 2 = 510 px. The slide is followed by a one-second
            // Y-axis half turn and, one second after that, the dialog or finish.
            if (msg.what == 2) {
                finishScan();
                if (scanTimer != null) {
                    scanTimer.cancel();
                }
                rotate1.cancel();
                rotate2.cancel();
                rotate3.cancel();
                scanState1.setImageResource(R.drawable.icon_scan_finish);
                scanState2.setImageResource(R.drawable.icon_scan_finish);
                scanState3.setImageResource(R.drawable.icon_scan_finish);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentScrollView.setVisibility(View.INVISIBLE);
                        translateAnimator = ObjectAnimator.ofFloat(spaceStateLayout, "translationY",
                                (ScreenUtils.getScreenHeight() - spaceStateLayout.getHeight() -
                                        titleBar.getHeight() * 2) / 2);
                        translateAnimator.setDuration(1000);
                        translateAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                translateAnimator.cancel();
                                rotateAnimator = ObjectAnimator.ofFloat(spaceCleanView, "rotationY", 0, 180F);
                                rotateAnimator.setDuration(1000);
                                rotateAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        spaceCleanView.setCleanSuccess(true);
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The rating dialog appears only while the flag is
                                                // unset and the screen was not left meanwhile.
                                                // showFiveStarDialog sets it, so it shows at most
                                                // once.
                                                if(!isFinishing() && !SharedPrefs.getBoolean(SystemCacheListActivity.this, "pre_key_five_star_appear", false)){
                                                    showFiveStarDialog();
                                                }else{
                                                    finish();
                                                }
                                            }
                                        }, 1000);
                                    }
                                });
                                rotateAnimator.start();
                                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CLEAN_SUCCESS);
                            }
                        });
                        translateAnimator.start();
                    }
                }, 1000);
                // The result text reports the size selected at the start, and the progress view is
                // set to empty straight away, ahead of the delayed animation.
                cleanTipsText.setText(getString(R.string.cache_clean_result, 
                        FileUtils.convertToHumanReadableSize(SystemCacheListActivity.this, totalSize)));
                spaceCleanView.setUsage(0, totalSize);
            }
        }
    };

    /**
     * Removes every selected child from each entry and drops entries left with no children,
     * skipping null entries. It then recomputes entry and group sizes and stores the first three
     * groups' sizes under the keys that initData and updateCleanState read. Groups past index 2
     * get their size computed but not stored. The finish event is posted to the EventBus even when
     * there is no data.
     */
    private void finishScan() {
        List<DocumentInfo> cacheContents = DApp.getInstance().systemCacheFiles;
        if (FileHelper.isNotEmpty(cacheContents)) {
            // Drop deleted entries and empty groups
            for (DocumentInfo documentInfo : cacheContents) {
                List<SystemCacheItemInfo> cacheInfos = documentInfo.cacheContent.cacheInfos;
                for (int i = 0; i < cacheInfos.size(); i++) {
                    if (cacheInfos.get(i) != null) {
                        for (int j = 0; j < cacheInfos.get(i).cacheItemInfos.size(); j++) {
                            if (selectedCaches.contains(cacheInfos.get(i).cacheItemInfos.get(j))) {
                                // remove(Object) drops the first equal element, and j-- keeps the
                                // next child from being skipped. For example, with [a, b, c] where
                                // a and b are selected: a is removed at j=0, j becomes -1, then b
                                // is removed at j=0, and c is kept.
                                cacheInfos.get(i).cacheItemInfos.remove(cacheInfos.get(i).cacheItemInfos.get(j));
                                j--;
                            }
                        }
                        if (cacheInfos.get(i).cacheItemInfos.isEmpty()) {
                            // i-- makes the loop revisit the same index, which now holds the next
                            // entry.
                            cacheInfos.remove(i);
                            i--;
                        }
                    }
                }
            }
            // Recompute the remaining sizes and store them per category
            for (int i = 0; i < cacheContents.size(); i++) {
                SystemCacheInfo info = DApp.getInstance().systemCacheFiles.get(i).cacheContent;
                long cacheSpace = 0;
                for (SystemCacheItemInfo itemCacheInfo : info.cacheInfos) {
                    if (itemCacheInfo != null) {
                        long cacheItemSpace = 0;
                        for (CacheInfo cacheInfo : itemCacheInfo.cacheItemInfos) {
                            cacheItemSpace += cacheInfo.size;
                        }
                        itemCacheInfo.cacheItemSize = cacheItemSpace;
                        cacheSpace += cacheItemSpace;
                    }
                }
                info.cacheSize = cacheSpace;
                if (i == 0) {
                    SharedPrefs.setLong(DApp.getInstance(), "pre_key_systemcache_space", cacheSpace);
                } else if (i == 1) {
                    SharedPrefs.setLong(DApp.getInstance(), "pre_key_appuninstall_space", cacheSpace);
                } else if (i == 2) {
                    SharedPrefs.setLong(DApp.getInstance(), "pre_key_adtrash_space", cacheSpace);
                }
            }
        }
        EventBus.getDefault().post(new CacheKey(FileCleanFragment.cleanFinishEvent));
    }

    @Override
    protected void setRightVisible(boolean visible) {
        if (titleBar != null) {
            titleBar.setRightVisiable(false);
        }
    }

    @Override
    protected void refreshActions() {
        // DO NOTHING
    }

    @Override
    protected void handleBack() {
        finish();
    }

    @Override
    protected BottomAction createBottomAction() {
        return BottomAction.create(this).show();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.cache_trash);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_title1:
                toggleSection(fileList1, cacheTypeText1);
                break;
            case R.id.ll_title2:
                toggleSection(fileList2, cacheTypeText2);
                break;
            case R.id.ll_title3:
                toggleSection(fileList3, cacheTypeText3);
                break;
            case R.id.ll_item1:
                selectBox1.setChecked(!selectBox1.isChecked());
                selectGroup(0, selectBox1.isChecked());
                break;
            case R.id.ll_item2:
                selectBox2.setChecked(!selectBox2.isChecked());
                selectGroup(1, selectBox2.isChecked());
                break;
            case R.id.ll_item3:
                selectBox3.setChecked(!selectBox3.isChecked());
                selectGroup(2, selectBox3.isChecked());
                break;
        }
    }

    /**
     * Sets the shown flag before building the dialog, so the post-clean check never offers it
     * again. A positive answer opens the store listing through the store app when its package is
     * installed, and otherwise opens a web page. Any exception also falls back to the web page.
     * Either answer ends by closing the screen.
     */
    public void showFiveStarDialog() {
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FIVE_STAR_APPEAR);
        SharedPrefs.setBoolean(this, "pre_key_five_star_appear", true);
        new FiveStarDialog(this, new FiveStarDialog.OnRateListener() {
            @Override
            public void onRate(boolean isRate) {
                if (isRate) {
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FIVE_STAR_OK);
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.Store.APP_URL));
                        intent.setPackage("com.android.vending");
                        if (AppUtils.isAppInstalled("com.android.vending")) {
                            startActivity(intent);
                        } else {
                            FileHelper.viewUri(SystemCacheListActivity.this, "https://play.google.com/store/apps/details?id=com.example.filemanager&showAllReviews=true");
                        }
                    } catch (Exception e) {
                        FileHelper.viewUri(SystemCacheListActivity.this, "https://play.google.com/store/apps/details?id=com.example.filemanager&showAllReviews=true");
                    }
                } else {
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_FIVE_STAR_NO);
                }
                finish();
            }
        });
    }
}
