/*
 * Shows cleanup categories as cards, each with a releasable size, and keeps them current as scans
 * and deletions are reported over EventBus. onActivityCreated builds the card list from string
 * resources, sizes stored in SharedPrefs and file lists held on DApp, then starts a spinner on
 * each bound card. A scan-finish event stops that card's spinner and calls updateCleanItem, which
 * prunes vanished files on a worker thread and then, on the main thread, either refreshes the card
 * or removes it. Card taps are posted as events that this same fragment receives and turns into a
 * detail screen. The header total is recomputed from SharedPrefs on every card refresh.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.CleanResultInfo;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.activity.AnalysisFileListActivity;
import com.ralrilor.app.filemanager.ui.activity.AppCleanActivity;
import com.ralrilor.app.filemanager.ui.activity.SystemCacheListActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.DeleteAnimator;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CleanResultDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers with EventBus in initViews and unregisters in onDestroy, so every CacheKey posted in
 * between reaches all four subscriber methods, and each filters on its own key.
 */
@LayoutId(value = R.layout.fragment_clean_result)
public class FileCleanFragment extends BaseFragment {

    private RecyclerView fileList;
    private ComnAdapter<CleanResultInfo> adapter;
    /**
     * Cards in display order; updateCleanItem passes an index from findItemIndex straight to
     * adapter.findHolder, so positions here are assumed to match adapter positions. Changes after
     * setup happen on the main thread through posted runnables.
     */
    private volatile List<CleanResultInfo> cleanResults = new ArrayList<>();
    /**
     * Running spinners keyed by card name: filled by startScanAnimations, then cancelled and
     * dropped by stopAnimator when that card's scan finishes; updateCleanItem also drops the entry
     * when it removes a card.
     */
    private HashMap<String, ObjectAnimator> animators = new HashMap<>();
    private RelativeLayout sizeUnitLayout;
    private FrameLayout emptyLayout;
    /**
     * Time of the last accepted card tap, used by the three-second filter in the click listener.
     */
    private long lastClickTime;
    private Context context;
    private TextView sizeText, unitText;
    /**
     * Card titles loaded from string resources in initCleanItems; they serve as card identity and
     * as the keys for routing events, so every handler depends on initCleanItems having run first.
     */
    public static String cacheTrashName, repeatFileName, cacheFileName, largeFilesName, wechatFilesName, whatsAppFilesName, lineFilesName;

    /**
     * Each selected flag is set once the matching scan has finished; onResume and onDeleteFinish
     * refresh only cards whose flag is set.
     */
    private boolean wechatSelected = false;
    private boolean whatsAppSelected = false;
    private boolean lineSelected = false;
    private boolean repeatSelected = false;
    private boolean cacheSelected = false;
    private boolean largeSelected = false;
    /**
     * Computed once in initCleanItems; they decide both whether the card is added and whether it
     * is refreshed later, since updating a card that was never added would find no index.
     */
    private boolean wechatInstalled = false;
    private boolean whatsAppInstalled = false;
    private boolean lineInstalled = false;

    /**
     * Keys carried in CacheKey.key; the payload is a card name for clickEvent and a DApp list name
     * for scanFinishEvent.
     */
    public static final String clickEvent = CacheKey.generate(FileCleanFragment.class, "EVENT_FILE_CLEAN_ONCLICK");
    public static final String scanFinishEvent = CacheKey.generate(FileCleanFragment.class, "EVENT_FILE_SCAN_FINISH");
    public static final String deleteFinishEvent = CacheKey.generate(FileCleanFragment.class, "EVENT_FILE_DELETE_FINISH");
    public static final String cleanFinishEvent = CacheKey.generate(FileCleanFragment.class, "EVENT_FILE_CLEAN_FINISH");

    @Override
    protected void initViews() {
        context = getContext();
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        sizeText = (TextView) findView(R.id.tv_size);
        unitText = (TextView) findView(R.id.tv_unit);
        sizeText.setText("0");
        unitText.setText("B");
        emptyLayout = (FrameLayout) findView(R.id.fl_empty);
        sizeUnitLayout = (RelativeLayout) findView(R.id.rl_size_unit);
        fileList = (RecyclerView) findView(R.id.rv_file);
        // Card removals in updateCleanItem are animated by this item animator over 1000 ms.
        DeleteAnimator animator = new DeleteAnimator(null);
        animator.setRemoveDuration(1000);
        fileList.setItemAnimator(animator);
        fileList.setNestedScrollingEnabled(false);
        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(context));
        // The click listener does not open anything itself; it posts clickEvent, which
        // onCleanResultClick receives on the main thread.
        adapter = new ComnAdapter<CleanResultInfo>(context).addCell(new CleanResultDelegate()).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // ignore repeated clicks within three seconds
                if (System.currentTimeMillis() - lastClickTime >= 3000) {
                    lastClickTime = System.currentTimeMillis();
                    // The card title is the event payload, and onCleanResultClick compares it
                    // against the static names.
                    String name = adapter.getItems().get(position).name;
                    EventBus.getDefault().post(new CacheKey(clickEvent, name));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Long presses are consumed with no action.
                return true;
            }
        });
        fileList.setAdapter(adapter);
    }

    /**
     * Spins until cancelled: 500 ms per turn, repeated without end; a null animator is ignored.
     */
    private void startAnimator(ObjectAnimator animator) {
        if (animator != null) {
            animator.setDuration(500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    /**
     * Cancels and forgets the spinner for one card; an unknown key does nothing, so calling it
     * twice is harmless.
     */
    private void stopAnimator(String key) {
        ObjectAnimator animator = animators.get(key);
        if (animator != null) {
            animator.cancel();
            animators.remove(key);
        }
    }

    /**
     * Refreshes one card in two stages: a worker thread copies the file list and drops entries
     * without a path or an existing file, then a runnable on the caller's looper trims the shared
     * list, stores the new size and list on the card model, and either removes the card or fills
     * its nested list and releasable-space text. The lock covers only starting the thread, not the
     * background work.
     */
    private synchronized void updateCleanItem(final String name, final long size, final List<DocumentInfo> docs) {
        // Bound to the calling thread's looper; every caller runs on the main thread, so the
        // second stage touches views on the main thread.
        final Handler handler = new Handler();
        // The worker edits only this copy, so the shared DApp list is not changed off the main
        // thread.
        final List<DocumentInfo> snapshot = new ArrayList<>(docs);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache-trash list is taken as given and not checked against the file system.
                if( ! name.equals(cacheTrashName)) {
                    // drop entries without a path or whose file no longer exists
                    for(int j=0;j<snapshot.size() && j>=0; j++) {
                        if(snapshot.get(j) == null || snapshot.get(j).path == null) {
                            snapshot.remove(j);
                            j--;
                            continue;
                        } else {
                            // File existence is checked here on the worker thread because it
                            // touches storage.
                            File file = new File(snapshot.get(j).path);
                            if( ! (file.exists()) ) {
                                snapshot.remove(j);
                                j--;
                                continue;
                            }
                        }
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if( ! name.equals(cacheTrashName)) {
                            // Removes from the shared list every entry the worker dropped;
                            // membership is decided by DocumentInfo's equals and hashCode.
                            docs.retainAll(new HashSet<>(snapshot));
                        }
                        // The index is looked up again here because cards may have been removed
                        // after the call began.
                        int index = findItemIndex(name);
                        if (index >= 0) {
                            // activity is needed for the string formatting below, so without it
                            // nothing further is updated.
                            if(activity == null)
                                return;
                            final ComnHolder holder = adapter.findHolder(index);
                            // The model is updated even if no holder is bound, so a later bind
                            // shows the new values.
                            cleanResults.get(index).content = docs;
                            cleanResults.get(index).size = size;
                            if (holder != null) {
                                RecyclerView rv = (RecyclerView) holder.findView(R.id.rv_file);
                                // A card with no releasable space or no files left is removed; for
                                // example, after every duplicate is deleted the stored size is 0
                                // and the duplicates card disappears.
                                if (size == 0 || ! FileHelper.isNotEmpty(docs)) {
                                    // Because index >= 0, the loop below always finds the entry,
                                    // so this default is replaced.
                                    CleanResultInfo item = new CleanResultInfo();
                                    for(CleanResultInfo info : cleanResults) {
                                        if(name.equals(info.name)){
                                            item = info;
                                            break;
                                        }
                                    }
                                    // The card leaves both the adapter and cleanResults so later
                                    // index lookups skip it.
                                    animators.remove(name);
                                    adapter.removeItem(item);
                                    cleanResults.remove(item);
                                    holder.itemView.setVisibility(View.GONE);
                                    // With cards left, the list and the size header stay shown;
                                    // once the last card goes, only the empty layout is shown.
                                    if (FileHelper.isNotEmpty(cleanResults)) {
                                        fileList.setVisibility(View.VISIBLE);
                                        sizeUnitLayout.setVisibility(View.VISIBLE);
                                        emptyLayout.setVisibility(View.GONE);
                                    } else {
                                        fileList.setVisibility(View.GONE);
                                        sizeUnitLayout.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    }
                                    return;
                                }
                                ((ComnAdapter) rv.getAdapter()).setItems(docs);
                                holder.findView(R.id.iv_scanning).setVisibility(View.GONE);
                                ((TextView) holder.findView(R.id.tv_check_detail)).setText(activity.getString(R.string.releasable_space, FileUtils.convertToHumanReadableSize(activity, size)));
                            }
                            // The header shows the sum of the stored sizes, not the card models,
                            // so it includes keys for app cards that were not added.
                            String totalSize = FileUtils.convertToHumanReadableSize(activity, getTotalSize());
                            // Splits the formatted size into number and unit, first on a
                            // non-breaking space and then on a plain space: "12.5 MB" gives "12.5"
                            // and "MB". The result is assumed to have two parts.
                            String[] size = totalSize.split("\u00A0");
                            if (size.length < 2) {
                                size = totalSize.split(" ");
                            }
                            sizeText.setText(size[0]);
                            unitText.setText(size[1]);
                        }
                    }
                },0);
            }
        }).start();
    }

    /**
     * Linear search by title; returns the first match, or -1 when no card has that name.
     */
    private int findItemIndex(String name) {
        int index = -1;
        for (int i = 0; i < cleanResults.size(); i++) {
            if (name.equals(cleanResults.get(i).name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Loads the titles, then rebuilds the card list: four cards always and up to three more for
     * installed apps. Each card's content is the DApp list itself, so trimming it in
     * updateCleanItem also trims the app-wide list.
     */
    private void initCleanItems() {
        cacheTrashName = getString(R.string.cache_trash);
        repeatFileName = getString(R.string.disk_clean_repeat_file);
        cacheFileName = getString(R.string.disk_clean_cache_file);
        largeFilesName = getString(R.string.disk_clean_large_files);
        wechatFilesName = getString(R.string.disk_clean_wechat_files);
        whatsAppFilesName = getString(R.string.disk_clean_whatsapp_files);
        lineFilesName = getString(R.string.disk_clean_line_files);

        // Clearing first keeps a second call from adding the cards twice.
        cleanResults.clear();
        CleanResultInfo cache = new CleanResultInfo();
        cache.name = cacheTrashName;
        cache.size = getTrashSize();
        cache.content = DApp.getInstance().systemCacheFiles;
        cache.isSingle = true;
        CleanResultInfo item1 = new CleanResultInfo();
        item1.name = repeatFileName;
        item1.size = SharedPrefs.getLong(context, "pre_key_repeat_space", 0L);
        item1.content = DApp.getInstance().duplicateFiles;
        CleanResultInfo item2 = new CleanResultInfo();
        item2.name = cacheFileName;
        item2.size = SharedPrefs.getLong(context, "pre_key_cache_space", 0L);
        item2.content = DApp.getInstance().cacheFiles;
        CleanResultInfo item3 = new CleanResultInfo();
        item3.name = largeFilesName;
        item3.size = SharedPrefs.getLong(context, "pre_key_large_file_space", 0L);
        item3.content = DApp.getInstance().largeFiles;
        CleanResultInfo item4 = new CleanResultInfo();
        item4.name = wechatFilesName;
        item4.size = SharedPrefs.getLong(context, "pre_key_wechatapp_space", 0L);
        item4.content = DApp.getInstance().wechatFiles;
        CleanResultInfo item5 = new CleanResultInfo();
        item5.name = whatsAppFilesName;
        item5.size = SharedPrefs.getLong(context, "pre_key_whatsapp_space", 0L);
        item5.content = DApp.getInstance().whatsAppFiles;
        CleanResultInfo item6 = new CleanResultInfo();
        item6.name = lineFilesName;
        item6.size = SharedPrefs.getLong(context, "pre_key_line_space", 0L);
        item6.content = DApp.getInstance().lineFiles;
        cleanResults.add(cache);
        cleanResults.add(item1);
        cleanResults.add(item2);
        cleanResults.add(item3);
        // Each app card is appended only when its package is installed, so the list holds four to
        // seven cards in a fixed order.
        wechatInstalled = AppUtils.isAppInstalled("com.tencent.mm");
        if (wechatInstalled) {
            cleanResults.add(item4);
        }
        whatsAppInstalled = AppUtils.isAppInstalled("com.whatsapp");
        if (whatsAppInstalled) {
            cleanResults.add(item5);
        }
        lineInstalled = AppUtils.isAppInstalled("jp.naver.line.android");
        if (lineInstalled) {
            cleanResults.add(item6);
        }

        // fill each card with four placeholder entries until its scan result arrives
        for (int i = 0; i < cleanResults.size(); i++) {
            final int position = i;
            final List<DocumentInfo> docs = new ArrayList<>();
            // One empty DocumentInfo is added four times as placeholder rows.
            DocumentInfo info = new DocumentInfo();
            docs.add(info);
            docs.add(info);
            docs.add(info);
            docs.add(info);
            // Posted so it runs after the current main-thread work, including adapter.setItems in
            // onActivityCreated; cards whose holder is not bound yet are skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ComnHolder holder = adapter.findHolder(position);
                    if (holder != null) {
                        RecyclerView rv = (RecyclerView) holder.findView(R.id.rv_file);
                        ((ComnAdapter)rv.getAdapter()).setItems(docs);
                    }
                }
            }, 0);
        }

    }

    /**
     * Cache trash combines three stored sizes, each 0 when absent: 100 + 0 + 50 gives 150.
     */
    private long getTrashSize() {
        return (SharedPrefs.getLong(context, "pre_key_systemcache_space", 0L) + SharedPrefs.getLong(context, "pre_key_appuninstall_space", 0L) + SharedPrefs.getLong(context, "pre_key_adtrash_space", 0L));
    }

    /**
     * Posted so the adapter has bound its holders; a card without a holder gets no spinner, so
     * stopAnimator for it does nothing later.
     */
    private void startScanAnimations() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<cleanResults.size(); i++) {
                    ComnHolder holder = adapter.findHolder(i);
                    if (holder == null) continue;
                    // The scanning label is set only while the detail text is empty, so text
                    // already written by updateCleanItem is kept.
                    if(TextUtils.isEmpty(((TextView) holder.findView(R.id.tv_check_detail)).getText()))
                        ((TextView) holder.findView(R.id.tv_check_detail)).setText(R.string.file_scanning);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(holder.findView(R.id.iv_scanning), "rotation", 0f, 359f);
                    startAnimator(animator);
                    animators.put(cleanResults.get(i).name, animator);
                }
            }
        },0);
    }

    /**
     * Trash size plus the six other stored sizes, each read as 0 when missing.
     */
    private long getTotalSize() {
        return getTrashSize() + SharedPrefs.getLong(getActivity(), "pre_key_repeat_space", 0L) + SharedPrefs.getLong(getActivity(), "pre_key_cache_space", 0L) + SharedPrefs.getLong(getActivity(), "pre_key_large_file_space", 0L) + SharedPrefs.getLong(getActivity(), "pre_key_wechatapp_space", 0L) + SharedPrefs.getLong(getActivity(), "pre_key_whatsapp_space", 0L) + SharedPrefs.getLong(getActivity(), "pre_key_line_space", 0L);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the cards must exist before the adapter gets them, and holders must exist
        // before spinners start.
        initCleanItems();
        adapter.setItems(cleanResults);
        startScanAnimations();
    }

    /**
     * The payload names the DApp list whose scan finished; it is mapped to its card, the card's
     * selected flag is set, and the card is refreshed. App cards are flagged even when not
     * installed but only refreshed if installed. An unknown payload leaves name empty and changes
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanFinish(CacheKey cacheKey) {
        if (scanFinishEvent.equals(cacheKey.key)) {
            String key = (String) cacheKey.payload;
            DApp app = DApp.getInstance();
            String name = "";
            switch (key) {
                case "systemCacheFiles":
                    name = cacheTrashName;
                    updateCleanItem(cacheTrashName, getTrashSize(), app.systemCacheFiles);
                    break;
                case "duplicateFiles":
                    repeatSelected = true;
                    name = repeatFileName;
                    updateCleanItem(repeatFileName, SharedPrefs.getLong(getActivity(), "pre_key_repeat_space", 0L), app.duplicateFiles);
                    break;
                case "cacheFiles":
                    cacheSelected = true;
                    name = cacheFileName;
                    updateCleanItem(cacheFileName, SharedPrefs.getLong(getActivity(), "pre_key_cache_space", 0L), app.cacheFiles);
                    break;
                case "largeFiles":
                    largeSelected = true;
                    name = largeFilesName;
                    updateCleanItem(largeFilesName, SharedPrefs.getLong(getActivity(), "pre_key_large_file_space", 0L), app.largeFiles);
                    break;
                case "wechatAppFiles":
                    wechatSelected = true;
                    if(wechatInstalled) {
                        name = wechatFilesName;
                        updateCleanItem(wechatFilesName, SharedPrefs.getLong(getActivity(), "pre_key_wechatapp_space", 0L), app.wechatFiles);
                    }
                    break;
                case "whatsAppFiles":
                    whatsAppSelected = true;
                    if(whatsAppInstalled) {
                        name = whatsAppFilesName;
                        updateCleanItem(whatsAppFilesName, SharedPrefs.getLong(getActivity(), "pre_key_whatsapp_space", 0L), app.whatsAppFiles);
                    }
                    break;
                case "lineAppFiles":
                    lineSelected = true;
                    if(lineInstalled) {
                        name = lineFilesName;
                        updateCleanItem(lineFilesName, SharedPrefs.getLong(getActivity(), "pre_key_line_space", 0L), app.lineFiles);
                    }
                    break;
            }
            if (!TextUtils.isEmpty(name)) {
                // The spinner stops at once, while the card content arrives later from
                // updateCleanItem's background stage.
                stopAnimator(name);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanResultClick(CacheKey cacheKey) {
        if(clickEvent.equals(cacheKey.key)) {
            String name = (String) cacheKey.payload;
            // Built before the branches but started only in the three file-card branches.
            Intent intent = new Intent(context, AnalysisFileListActivity.class);
            if(cacheTrashName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_CACHE_TRASH_CLEAN);
                startActivity(new Intent(context, SystemCacheListActivity.class));
            } else if(repeatFileName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REPEAT_FILE_ENTER);
                intent.putExtra("scan_type", 4);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(context, "pre_key_repeat_space", 0L));
                startActivity(intent);
            } else if(cacheFileName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REDUNDANCY_FILE_ENTER);
                intent.putExtra("scan_type", 2);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(context, "pre_key_cache_space", 0L));
                startActivity(intent);
            } else if(largeFilesName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_ENTER);
                intent.putExtra("scan_type", 0);
                intent.putExtra("scan_type_size", SharedPrefs.getLong(context, "pre_key_large_file_space", 0L));
                startActivity(intent);
            } else if(wechatFilesName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_WECHAT_FILE_ENTER);
                Intent intentApp = new Intent(context, AppCleanActivity.class);
                intentApp.putExtra("app_name", name);
                intentApp.putExtra("app_type", 1);  //1:wechat
                startActivity(intentApp);
            } else if(whatsAppFilesName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_WHATSAPP_FILE_ENTER);
                Intent intentApp = new Intent(context, AppCleanActivity.class);
                intentApp.putExtra("app_name", name);
                intentApp.putExtra("app_type", 0);  //0:whatsapp
                startActivity(intentApp);
            } else if(lineFilesName.equals(name)) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LINE_FILE_ENTER);
                Intent intentApp = new Intent(context, AppCleanActivity.class);
                intentApp.putExtra("app_name", name);
                intentApp.putExtra("app_type", 2);  //2:line
                startActivity(intentApp);
            }
        }
    }

    /**
     * After a deletion, every card whose scan has finished is refreshed from its stored size and
     * shared list; cache trash is refreshed separately in onCleanFinish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteFinish(CacheKey cacheKey) {
        if (deleteFinishEvent.equals(cacheKey.key)) {
            DApp app = DApp.getInstance();
            if(repeatSelected) {
                updateCleanItem(repeatFileName, SharedPrefs.getLong(getActivity(), "pre_key_repeat_space", 0L), app.duplicateFiles);
            }
            if(cacheSelected) {
                updateCleanItem(cacheFileName, SharedPrefs.getLong(getActivity(), "pre_key_cache_space", 0L), app.cacheFiles);
            }
            if(largeSelected) {
                updateCleanItem(largeFilesName, SharedPrefs.getLong(getActivity(), "pre_key_large_file_space", 0L), app.largeFiles);
            }
            if(wechatSelected && wechatInstalled) {
                updateCleanItem(wechatFilesName, SharedPrefs.getLong(getActivity(), "pre_key_wechatapp_space", 0L), app.wechatFiles);
            }
            if(whatsAppSelected && whatsAppInstalled) {
                updateCleanItem(whatsAppFilesName, SharedPrefs.getLong(getActivity(), "pre_key_whatsapp_space", 0L), app.whatsAppFiles);
            }
            if(lineSelected && lineInstalled) {
                updateCleanItem(lineFilesName, SharedPrefs.getLong(getActivity(), "pre_key_line_space", 0L), app.lineFiles);
            }
        }
    }

    /**
     * Refreshes only the cache-trash card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanFinish(CacheKey cacheKey) {
        if (cleanFinishEvent.equals(cacheKey.key)) {
            updateCleanItem(cacheTrashName, getTrashSize(), DApp.getInstance().systemCacheFiles);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Repeats the onDeleteFinish refreshes so that returning from a detail screen shows files
     * removed there; before any scan finishes all flags are false and nothing runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        DApp app = DApp.getInstance();
        if(repeatSelected) {
            updateCleanItem(repeatFileName, SharedPrefs.getLong(getActivity(), "pre_key_repeat_space", 0L), app.duplicateFiles);
        }
        if(cacheSelected) {
            updateCleanItem(cacheFileName, SharedPrefs.getLong(getActivity(), "pre_key_cache_space", 0L), app.cacheFiles);
        }
        if(largeSelected) {
            updateCleanItem(largeFilesName, SharedPrefs.getLong(getActivity(), "pre_key_large_file_space", 0L), app.largeFiles);
        }
        if(wechatSelected && wechatInstalled) {
            updateCleanItem(wechatFilesName, SharedPrefs.getLong(getActivity(), "pre_key_wechatapp_space", 0L), app.wechatFiles);
        }
        if(whatsAppSelected && whatsAppInstalled) {
            updateCleanItem(whatsAppFilesName, SharedPrefs.getLong(getActivity(), "pre_key_whatsapp_space", 0L), app.whatsAppFiles);
        }
        if(lineSelected && lineInstalled) {
            updateCleanItem(lineFilesName, SharedPrefs.getLong(getActivity(), "pre_key_line_space", 0L), app.lineFiles);
        }
    }
}
