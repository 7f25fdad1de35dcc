package com.ralrilor.app.filemanager.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RecentHistoryInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageScanActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.GridItemFactory;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentHistoryOtherDelegate;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentImageDelegate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Home page of HomeActivity: the phone and SD storage panels with the category shortcuts
 * (first row, GridItemFactory), then the recently changed files grouped by time, folder and kind
 * (RecentImageDelegate for pictures and videos, RecentHistoryOtherDelegate for the rest), and the
 * disk analysis entry.
 */
@LayoutId(R.layout.fragment_home)
public class HomeFragment extends BaseFragment implements OnItemClickListener {
    /** Key of the SD card mount/unmount event that MountReceiver posts (payload: mounted). */
    public static String SDCARD_MOUNT_TAG = CacheKey.generate(HomeFragment.class, "SDCARD_MOUNT_TAG");

    /** Files changed within this many days count as recent. */
    private static final int RECENT_DAYS = 30;
    /** At most this many files are read for the recent groups. */
    private static final int RECENT_LIMIT = 200;

    private ComnAdapter<Object> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        FragmentActivity activity = getActivity();
        RecyclerView recyclerView = (RecyclerView) findView(R.id.rv_home);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The grid row is claimed first, so the recent delegates only see RecentHistoryInfo rows.
        adapter = new ComnAdapter<Object>(activity)
                .addCell(new GridItemFactory((HomeActivity) activity))
                .addCell(new RecentImageDelegate(activity))
                .addCell(new RecentHistoryOtherDelegate(activity))
                .setListener(this);
        List<Object> items = new ArrayList<>();
        items.add("storage");
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        findView(R.id.ll_disk_analysis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DISK_ANALYSIS_START);
                startActivity(new Intent(getActivity(), StorageScanActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadRecentHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** SD card mounted or removed: the storage panels and the drawer's figures are redrawn. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSdCardMountChanged(CacheKey cacheKey) {
        if (SDCARD_MOUNT_TAG.equals(cacheKey.key) && adapter != null) {
            adapter.notifyItemChanged(0);
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).refreshStorageSpace();
            }
        }
    }

    private void loadRecentHistory() {
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<RecentHistoryInfo> groups = buildRecentHistory(context, System.currentTimeMillis());
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || getActivity() == null) {
                            return;
                        }
                        List<Object> items = new ArrayList<>();
                        items.add("storage");
                        items.addAll(groups);
                        adapter.setItems(items);
                    }
                });
            }
        }).start();
    }

    /**
     * The recently changed files of the media store, newest first, grouped as RecentHistoryInfo
     * expects: one group per time bucket, parent folder and kind (picture, video, other). Folders,
     * hidden files and files gone from disk are left out.
     */
    public static List<RecentHistoryInfo> buildRecentHistory(Context context, long nowMillis) {
        List<RecentHistoryInfo> groups = new ArrayList<>();
        long nowSeconds = TimeUnit.MILLISECONDS.toSeconds(nowMillis);
        long since = nowSeconds - TimeUnit.DAYS.toSeconds(RECENT_DAYS);
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_MODIFIED};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?", new String[]{String.valueOf(since)},
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            int count = 0;
            while (cursor != null && cursor.moveToNext() && count < RECENT_LIMIT) {
                String path = cursor.getString(0);
                if (path == null || path.contains("/.")) {
                    continue;
                }
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                count++;
                String mimeType = cursor.getString(1);
                long modified = cursor.getLong(2);
                RecentHistoryInfo group = new RecentHistoryInfo(
                        new RecentHistoryInfo.FormatTime(nowSeconds - modified), mimeType, file.getParent());
                int index = groups.indexOf(group);
                if (index >= 0) {
                    group = groups.get(index);
                } else {
                    groups.add(group);
                }
                group.addDoc(new DocumentInfo(path));
            }
        } catch (RuntimeException e) {
            // No media store: no recent files.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Taps of the nested lists arrive here: a category shortcut opens its list, a recent file
     * opens in the app's viewer.
     */
    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        Object item = ((ComnHolder) holder).getAdapter().getItems().get(position);
        if (item instanceof RootInfo) {
            // the images category opens the photo home (gallery, my pictures, time axis)
            Intent intent = new Intent(getActivity(), ((RootInfo) item).isImages()
                    ? PhotoHomepageActivity.class : DocumentActivity.class);
            intent.putExtra("rootdata", (RootInfo) item);
            startActivity(intent);
        } else if (item instanceof DocumentInfo) {
            FileHelper.openFile(getActivity(), new File(((DocumentInfo) item).path));
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
    }
}
