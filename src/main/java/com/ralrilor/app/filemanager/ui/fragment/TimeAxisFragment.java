/*
 * Shows the device's photos in a three-column grid, grouped by the date they were taken, with a
 * header entry before each group. The query runs on a worker thread, and the results are swapped
 * into the shared documents list on the UI thread. The adapter, the selection code, the bottom bar
 * and the EventBus refresh all read or change that one list, and they treat entries with an empty
 * path as headers. Selection mode moves through NORMAL, MANAGE and SELECT_ALL on the host
 * activity, and updateTitleBar redraws the title bar for each mode.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.PhotoHomepageActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.RcvGridTitleAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(value = R.layout.wrap_recycleview)
public class TimeAxisFragment extends BaseFragment implements RcvGridTitleAdapter.SelectionListener, RcvGridTitleAdapter.ItemListener {
    /**
     * refreshData handles a CacheKey event only when its key equals this value.
     */
    public static final String REFRESH_EVENT_KEY = CacheKey.generate(TimeAxisFragment.class, "EVENT_REFRESH_DATA");
    /**
     * Set in onAttach and cleared in onDetach; the loader thread checks it before posting results
     * back.
     */
    private PhotoHomepageActivity activity;
    private ContentResolver contentResolver;
    private View emptyView;
    /**
     * A flat list in which each header is followed by that date's photos. The same instance is
     * handed to the adapter and changed in place, so every change must be followed by a notify
     * call.
     */
    private ArrayList<DocumentInfo> documents = new ArrayList<>();
    private RecyclerView recyclerView;
    private RcvGridTitleAdapter adapter;

    /**
     * The info argument is not used, and the arguments bundle is empty.
     */
    public static TimeAxisFragment newInstance(DocumentInfo info) {
        Bundle args = new Bundle();
        TimeAxisFragment fragment = new TimeAxisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the new list in a local variable off the UI thread, so documents is only replaced on
     * the UI thread. It also resets the mode to NORMAL before loading.
     */
    private void loadPhotos() {
        activity.setMode(SelectActivity.NORMAL);
        final Context appContext = activity.getApplicationContext();
        final ArrayList<DocumentInfo> loaded = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoProvider photoProvider = new PhotoProvider();
                // Despite the variable name, each returned value is a distinct DATE_TAKEN value,
                // and each one becomes a group.
                List<String> appNames = photoProvider.loadDistinctColumn(appContext, MediaStore.
                        Images.ImageColumns.DATE_TAKEN);
                for (int i = 0; i < appNames.size(); i++) {
                    //find all the images taken on this date, preceded by a header entry
                    String name = appNames.get(i);
                    // Only dates that return at least one image get a header. For example, dates A
                    // with 2 images, B with 0 and C with 1 give [hA, a1, a2, hC, c1], which is 5
                    // entries.
                    List<DocumentInfo> imageInfos = photoProvider.
                            loadImagesByDateAndAlbum(appContext, "",
                                    name, 0);
                    if (imageInfos.size() > 0) {
                        // A header is marked by its empty path, carries the date in gId, and has
                        // its checkbox hidden with GONE.
                        DocumentInfo imageInfo = new DocumentInfo();
                        imageInfo.path = "";
                        imageInfo.isVisible = View.GONE;
                        imageInfo.gId = name;
                        loaded.add(imageInfo);
                        loaded.addAll(imageInfos);
                        // This runs after addAll, but the list holds the same objects, so the
                        // added entries still receive the group id and the hidden flag.
                        for (int j = 0; j < imageInfos.size(); j++) {
                            imageInfos.get(j).gId = name;
                            imageInfos.get(j).isVisible = View.GONE;
                        }

                    }
                }
                // If the fragment was detached while the query ran, the results are dropped.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            documents.clear();
                            documents.addAll(loaded);
                            // The adapter is set again on the RecyclerView so the grid rebinds
                            // with the new list. The empty view is shown only when no date
                            // produced any photo.
                            adapter.setItems(documents);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            setEmptyViewVisible(documents.isEmpty());
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Marks every photo as selected in both the adapter and the bottom bar. It first clears the
     * old selection and works on a copy with the headers removed, so documents itself keeps its
     * headers.
     */
    private void syncSelection() {
        activity.getBottomAction().clearSelection();
        List<DocumentInfo> documentInfos = new ArrayList<>();
        documentInfos.addAll(documents);
        for (int i = 0; i < documentInfos.size(); i++) {
            if (TextUtils.isEmpty(documentInfos.get(i).path)) {
                documentInfos.remove(documentInfos.get(i));
            }
        }
        adapter.setSelectedItems(documentInfos);
        activity.getBottomAction().selectAll(documentInfos);
    }

    /**
     * The EventBus registration made here is undone in onDestroy.
     */
    @Override
    protected void initViews() {
        emptyView = findView(R.id.tv_empty);
        recyclerView = (RecyclerView) findView(R.id.rv_file);
        recyclerView.setHasFixedSize(true);
        recyclerView.setTag(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Ignored in NORMAL mode. Otherwise it replaces the bottom bar's selection with items and
     * compares the count against the number of photos. With 3 photos and 3 selected, the mode
     * becomes SELECT_ALL. With 0 selected, the mode stays MANAGE even when there are no photos,
     * because of the non-zero check.
     */
    @Override
    public void onSelectionChanged(List<DocumentInfo> items) {
        if (activity.getMode() != SelectActivity.NORMAL) {
            activity.getBottomAction().getSelects().clear();
            if (items.size() > 0) {
                activity.getBottomAction().selectAll(items);
            }
            int num = 0;
            for (int i = 0; i < documents.size(); i++) {
                if (!TextUtils.isEmpty(documents.get(i).path)) {
                    num++;
                }
            }

            if (items.size() == num && items.size() != 0) {
                activity.setMode(SelectActivity.SELECT_ALL);
            } else {
                activity.setMode(SelectActivity.MANAGE);
                if (activity.titleBar != null) {
                    activity.titleBar.setRightText(R.string.select_all).setLeftText(String.format(getString(R.string.selected_num), "" + activity.getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(activity.titleBar.getTitle());

                }
            }
        }
    }

    @Override
    public void setEmptyViewVisible(boolean visible) {
        super.setEmptyViewVisible(visible);
        // Uses INVISIBLE rather than GONE, so the empty view keeps its layout space once shown.
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each mode sets a different left icon, left text and right text. The final notify redraws the
     * items so checkbox visibility and checked state follow the new mode.
     */
    protected void updateTitleBar() {
        if (activity.getMode() == SelectActivity.NORMAL) {
            if (activity.titleBar != null) {
                activity.titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).
                        setLeftText(activity.titleBar.getTitle()).setTitle(activity.titleBar.getTitle());
                activity.titleBar.setRightVisiable(false);
            }

        } else if (activity.getMode() == SelectActivity.MANAGE) {
            if (activity.titleBar != null) {
                activity.titleBar.setRightText(R.string.select_all).setLeftText(String.format(getString(R.string.selected_num), "" + activity.getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).setTitle(activity.titleBar.getTitle());
            }

        } else if (activity.getMode() == SelectActivity.SELECT_ALL) {
            if (activity.titleBar != null) {
                activity.titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                activity.titleBar.setRightText(R.string.cancle_select_all);
            }

        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the first entry with the same rootId, so info.rootId must not be null. It copies the
     * new path into that entry, writes the entry to MediaStore by matching _ID to rootId, and
     * refreshes only that position. If no entry matches, nothing changes.
     */
    public void updateItem(DocumentInfo info) {
        for (int j = 0; j < documents.size(); j++) {
            if (info.rootId.equals(documents.get(j).rootId)) {
                documents.get(j).path = info.path;
                contentResolver.update(PhotoProvider.
                                imageUri, PhotoProvider.
                                toContentValues(documents.get(j)),
                        MediaStore.MediaColumns._ID +
                                "=?", new String[]{documents.
                                get(j).rootId});
                this.adapter.notifyItemChanged(j);
                break;
            }
        }
    }

    /**
     * The success toast is shown before the list is changed. Items are matched by equals and
     * removed from the shared list.
     */
    public void removeItems(List<DocumentInfo> items) {
        ToastUtils.showShort(R.string.delete_success);
        documents.removeAll(items);
        adapter.setItems(documents);
        adapter.notifyDataSetChanged();

    }

    /**
     * Creates the grid adapter lazily in case onActivityCreated has not run yet. Each call returns
     * a new wrapper that filters the headers out of documents at the moment getItems is called.
     */
    public ComnAdapter<DocumentInfo> getAdapter() {
        if (adapter == null) {
            adapter = new RcvGridTitleAdapter(getContext(), documents, this, this);
        }
        // The bottom bar works on this tab's photos, without the date headers.
        return new ComnAdapter<DocumentInfo>(activity) {
            @Override
            public List<DocumentInfo> getItems() {
                List<DocumentInfo> photos = new ArrayList<>();
                for (DocumentInfo info : documents) {
                    if (!TextUtils.isEmpty(info.path)) {
                        photos.add(info);
                    }
                }
                return photos;
            }
        };
    }

    /**
     * Back leaves selection mode, or closes the activity when already in NORMAL mode.
     */
    public void handleBack() {
        exitSelectionMode();
    }

    /**
     * Clears every entry's checkbox flags and the selection in both the adapter and the bottom bar
     * before switching to NORMAL. This order lets updateTitleBar redraw the grid unchecked.
     */
    protected void exitSelectionMode() {
        if (activity.getMode() != SelectActivity.NORMAL) {
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).isVisible = View.GONE;
                documents.get(i).isChecked = false;
            }
            adapter.clearChecked();
            activity.getBottomAction().getSelects().clear();
            activity.setMode(SelectActivity.NORMAL);
            updateTitleBar();
        } else {
            activity.finish();
        }
    }

    /**
     * Does nothing until both the adapter and the activity exist. Unlike exitSelectionMode, it
     * never finishes the activity.
     */
    public void resetToImageMode() {
        if (adapter == null || activity == null) {
            return;
        }
        for (int i = 0; i < documents.size(); i++) {
            documents.get(i).isVisible = View.GONE;
            documents.get(i).isChecked = false;
        }
        adapter.clearChecked();
        activity.getBottomAction().clearSelection();
        adapter.notifyDataSetChanged();
        activity.setMode(SelectActivity.NORMAL);
        activity.titleBar.setLeftText(getString(R.string.image));
        updateTitleBar();
    }

    /**
     * Behaves the same as exitSelectionMode.
     */
    public void cancelSelection() {
        if (activity.getMode() != SelectActivity.NORMAL) {
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).isVisible = View.GONE;
                documents.get(i).isChecked = false;
            }
            adapter.clearChecked();
            activity.getBottomAction().getSelects().clear();
            activity.setMode(SelectActivity.NORMAL);
            updateTitleBar();
        } else {
            activity.finish();
        }
    }

    /**
     * Each call advances one step: NORMAL to MANAGE shows the checkboxes, MANAGE to SELECT_ALL
     * checks every entry, headers included, while syncSelection passes only the photos on, and
     * SELECT_ALL to MANAGE unchecks all entries but keeps the checkboxes visible.
     */
    public void toggleSelectMode() {
        if (activity.getMode() == SelectActivity.NORMAL) {
            activity.setMode(SelectActivity.MANAGE);
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).isVisible = View.VISIBLE;
            }
            updateTitleBar();
        } else if (activity.getMode() == SelectActivity.MANAGE) {
            activity.setMode(SelectActivity.SELECT_ALL);
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).isChecked = true;
            }
            syncSelection();
            updateTitleBar();
        } else if (activity.getMode() == SelectActivity.SELECT_ALL) {
            for (int i = 0; i < documents.size(); i++) {
                documents.get(i).isChecked = false;
            }
            activity.setMode(SelectActivity.MANAGE);
            adapter.clearChecked();
            activity.getBottomAction().clearSelection();
            updateTitleBar();
        }
    }

    /**
     * Switches to MANAGE without changing any entry's isVisible flag, and only redraws the title
     * bar.
     */
    @Override
    public void onSelectionModeEntered() {
        activity.setMode(SelectActivity.MANAGE);
        updateTitleBar();
    }


    /**
     * The adapter is bound to the shared list before loading starts, so getAdapter and the other
     * handlers find it ready. The empty view stays hidden until loadPhotos decides whether it
     * should show.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RcvGridTitleAdapter(getContext(), documents, this, this);
        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        loadPhotos();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PhotoHomepageActivity, otherwise this cast throws ClassCastException.
        activity = (PhotoHomepageActivity) context;
        contentResolver = activity.getContentResolver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes a loader thread that is still running skip posting its
        // results.
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on the main thread, so it can change documents directly. The payload is cast without a
     * type check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(CacheKey key) {
        if (key.key.equals(REFRESH_EVENT_KEY)) {
            List<DocumentInfo> items = (List<DocumentInfo>) key.payload;
            if (documents != null && adapter != null) {
                // Removes every entry whose path equals the path of any payload item. Stepping i
                // back after a removal re-checks the entry that moved into that slot. For example,
                // paths [h, a, a, b] with payload [a] become [h, b].
                for (int j = 0; j < items.size(); j++) {
                    for (int i = 0; i < documents.size(); i++) {
                        if (TextUtils.equals(items.get(j).path, documents.get(i).path)) {
                            documents.remove(i);
                            i--;
                        }
                    }
                }
                adapter.setItems(documents);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
