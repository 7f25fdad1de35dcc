/*
 * Shows the files found by one disk-clean scan category, chosen by the "scan_type" intent extra,
 * and lets the user select them and delete them. The files come from the list held on DApp for
 * that category. For repeat scans (type 4), markRepeatGroups numbers each run of equal-length
 * files and builds gridFiles, which holds one entry per run, for the grid view that the title-bar
 * toggle switches to. Selection lives in the BottomAction, whose listener callbacks update the
 * title, the select-all box and the delete button. After a delete, showDeleteResult trims the
 * lists and totals, and EventBus stays registered from initTitleBars until onDestroy.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileChangeEvent;
import com.ralrilor.app.filemanager.common.event.FileDeleteMessage;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.DocumentDelegate;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own listener for clicks, selection changes, bottom-bar actions and the sort
 * choice passed to setSortListener.
 */
@LayoutId(value = R.layout.activity_analyse_file_list)
public class AnalysisFileListActivity extends SelectActivity implements View.OnClickListener, BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    // 0 large, 1 apk, 2 cache, 4 repeat, 5 WeChat, 6 WhatsApp, 7 Line files
    private int scanType;
    /**
     * Total size shown in sizeView. It starts from the "scan_type_size" extra, onResume replaces
     * it with the stored value for the category, and showDeleteResult subtracts the length it is
     * given.
     */
    private long totalSize;
    private ConstraintLayout topLayout;
    private CheckBox selectAllCheckBox;
    private TextView countView;
    private TextView sizeView;
    private RecyclerView fileListView;
    private TextView emptyView;
    /**
     * One adapter serves both layouts. Only its item list and layout mode change when the view is
     * toggled.
     */
    private ComnAdapter<DocumentInfo> fileAdapter;
    /**
     * Holds the same DocumentInfo objects as listFiles. In repeat mode it keeps only the first
     * entry of each equal-length run; otherwise it is a full copy of the list.
     */
    private List<DocumentInfo> gridFiles = new ArrayList<>();
    /**
     * Assigned the DApp list itself, not a copy, so removing entries here also changes the
     * app-wide scan result.
     */
    private List<DocumentInfo> listFiles = new ArrayList<>();
    private TextView saveView;
    private TextView tipsView;
    /**
     * Remembered so the layout toggle can remove the old divider before adding a new one, which
     * keeps dividers from stacking up.
     */
    private RecyclerView.ItemDecoration currentDecoration;

    @Override
    protected void initTitleBars() {
        // Read before anything else here, because the title text, the file source, the tips text
        // and the repeat flag passed to DocumentDelegate all depend on scanType.
        scanType = getIntent().getIntExtra("scan_type", 0);
        totalSize = getIntent().getLongExtra("scan_type_size", 0L);
        super.initTitleBars();
        EventBus.getDefault().register(this);
        topLayout = (ConstraintLayout) findViewById(R.id.cl_top);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cb_select);
        countView = (TextView) findViewById(R.id.tv_count);
        sizeView = (TextView) findViewById(R.id.tv_size);
        fileListView = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        saveView = (TextView) findViewById(R.id.tv_save);
        saveView.setEnabled(false);
        // tipsView must be looked up before getFilesByType runs below, because that method may set
        // its text.
        tipsView = (TextView) findViewById(R.id.tv_tips);

        topLayout.setOnClickListener(this);
        saveView.setOnClickListener(this);

        newTitleBar.setLeftText(getTitleText());
        newTitleBar.setTvLayoutVisiable(true);

        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        newTitleBar.setCheckBoxClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first fully visible position is saved before the layout manager is replaced,
                // then restored at the end so the list does not jump to the top. Both branches use
                // the same call because each manager type exposes it.
                RecyclerView rv = getAdapter().getRecyclerView();
                if (rv != null) {
                    int position;
                    if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                        position = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    } else {
                        position = ((GridLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    }
                    if (currentDecoration != null) {
                        rv.removeItemDecoration(currentDecoration);
                    }
                    //切换
                    if (!newTitleBar.getCbChecked()) {//为false代表是list 反之为grid
                        rv.setLayoutManager(new LinearLayoutManager(AnalysisFileListActivity.this));
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(AnalysisFileListActivity.this, DividerItemDecoration.VERTICAL);
                        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
                        // Replaces the previous decoration on every switch, using the drawable for
                        // the chosen layout.
                        rv.addItemDecoration(itemDecoration);
                        currentDecoration = itemDecoration;
                        fileAdapter.setItems(listFiles);
                        fileAdapter.setLayoutMode(0);
                    } else {
                        // The grid column count comes from the adapter, which is set to 4 at the
                        // end of initTitleBars.
                        rv.setLayoutManager(new GridLayoutManager(AnalysisFileListActivity.this, getAdapter().getSpanCount()));
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(AnalysisFileListActivity.this, DividerItemDecoration.VERTICAL);
                        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_grid_file_list));
                        rv.addItemDecoration(itemDecoration);
                        currentDecoration = itemDecoration;
                        fileAdapter.setItems(gridFiles);
                        fileAdapter.setLayoutMode(1);
                    }
                    // A full refresh is needed because the item list, the layout mode and
                    // therefore every view type change at once.
                    fileAdapter.notifyDataSetChanged();
                    rv.scrollToPosition(position);
                }
            }
        });


        // listFiles must be loaded before markRepeatGroups, which copies it into gridFiles and
        // assigns group numbers.
        listFiles = getFilesByType();
        markRepeatGroups();

        // Guards against a null list here, unlike the later count updates, which call size()
        // directly.
        countView.setText(Html.fromHtml(String.format(getString(R.string.file_count), getTitleText(), listFiles != null ? listFiles.size() : 0)));
        sizeView.setText(FileUtils.convertToHumanReadableSize(this, totalSize));


        fileListView.setHasFixedSize(true);
        // The screen always opens in list layout, matching the layout mode and the listFiles items
        // set below.
        fileListView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        fileListView.addItemDecoration(itemDecoration);
        currentDecoration = itemDecoration;
        // The boolean passed to the delegate is true only for repeat scans (type 4).
        fileListView.setAdapter(fileAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new DocumentDelegate(scanType == 4, this))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                        // Items are read from the adapter rather than listFiles, so in grid mode
                        // the position indexes gridFiles.
                        DocumentInfo info = (DocumentInfo) getAdapter().getItems().get(position);
                        CheckBox checkBox = (CheckBox) (((ComnHolder) holder).findView(R.id.cb_select));
                        if (checkBox == null || info == null) {
                            return;
                        }
                        // The row's checkbox and the BottomAction selection are flipped together.
                        // The selection listener then updates the title and the delete button.
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            getBottomAction().deselect(info);
                        } else {
                            checkBox.setChecked(true);
                            getBottomAction().select(info);
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                        // Returning true consumes the long press, so it does nothing beyond the
                        // default.
                        return true;
                    }
                }));
        bindAdapter(fileAdapter, 1);

        // Primary and secondary view types are paired with layout modes 0 and 1, which the toggle
        // switches between.
        fileAdapter.setItems(listFiles);
        fileAdapter.setSpanCount(4);
        fileAdapter.setSecondaryViewType(R.layout.item_grid_layout);
        fileAdapter.setPrimaryViewType(R.layout.document_comn_layout);
        setSortListener(this);
    }

    @Override
    public void onActionSelected(int action) {
        // Sorting is delegated to FileHelper, which works on the adapter's current items, so only
        // the visible layout's list is reordered.
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> files, long length) {
        // A length of 0 means nothing was freed, so the lists and labels are left as they were.
        if (getAdapter() != null && length > 0) {
            saveView.setEnabled(false);
            saveView.setText(getString(R.string.delete_size, ""));
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
            // Files are removed from listFiles and from the adapter separately, because in list
            // mode the adapter holds listFiles and in grid mode it holds gridFiles.
            listFiles.removeAll(files);
            getAdapter().removeItems(files);
            // Regrouping after removal rebuilds gridFiles and recounts repeatCount, so a group
            // shrunk to one file shows a count of 1.
            markRepeatGroups();
            fileAdapter.notifyDataSetChanged();
        }
        if (length > 0) {
            countView.setText(Html.fromHtml(String.format(getString(R.string.file_count), getTitleText(), listFiles.size())));
            // The freed length is subtracted from the shown total. For example, 500 MB minus 120
            // MB leaves 380 MB.
            totalSize -= length;
            sizeView.setText(FileUtils.convertToHumanReadableSize(this, totalSize));
            newTitleBar.setTitle(getTitleText()).setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            getBottomAction().clearSelection();
            EventBus.getDefault().post(new FileDeleteMessage());
            ToastUtils.showShort(R.string.delete_success);
        }

        // Posted whether or not anything was deleted, so subscribers hear of every finished
        // attempt.
        EventBus.getDefault().post(new CacheKey(FileCleanFragment.deleteFinishEvent));

    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selects) {
        if (selects.size() > 0) {
            // The count shown comes from the BottomAction's own selection list, not from the
            // selects argument.
            newTitleBar.setTitle(String.format(getString(R.string.selected_num), "" + getBottomAction().getSelects().size()))
                    .setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
            saveView.setEnabled(true);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_blue));
            // The button label carries the summed size in brackets, or nothing when the selected
            // files add up to zero bytes.
            saveView.setText(getString(R.string.delete_size, formatTotalSize(selects)));
        } else {
            newTitleBar.setTitle(getTitleText()).setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            saveView.setEnabled(false);
            saveView.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
            saveView.setText(getString(R.string.delete_size, ""));
        }
        updateSelectAll();
    }

    /**
     * The select-all box is ticked only when the adapter has items and every one is selected. For
     * example, 5 items with 5 selects ticks it, and 0 items never does.
     */
    private void updateSelectAll() {
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(fileAdapter.getItems().size() != 0 &&
                    (fileAdapter.getItems().size() == getBottomAction().getSelects().size()));
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sums the reported sizes of the given files. The local totalSize shadows the field and does
     * not change it. An empty list or all zero-size files returns "", so no brackets appear.
     */
    private String formatTotalSize(List<DocumentInfo> selects) {
        String size = "";
        long totalSize = 0;
        for (DocumentInfo info : selects)
            totalSize += info.size;
        if (totalSize > 0)
            size = "(" + FileUtils.convertToHumanReadableSize(this, totalSize) + ")";
        return size;
    }

    @Override
    protected void setRightVisible(boolean visiable) {
        // True switches to the empty state, hiding the summary bar, the delete button and the
        // tips, and hiding the title bar's layout toggle.
        if (visiable) {
            topLayout.setVisibility(View.GONE);
            saveView.setVisibility(View.GONE);
            tipsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            int resourceString = getEmptyStringRes();
            // -1 means no empty message exists for this category (types 5, 6 and 7), so the empty
            // view keeps its existing text.
            if (resourceString != -1) {
                emptyView.setText(resourceString);
            }
            newTitleBar.setTvLayoutVisiable(false);
        } else {
            saveView.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            newTitleBar.setTvLayoutVisiable(true);
        }
    }


    @Override
    public boolean onAction(View menuView, int action, List<DocumentInfo> docs) {
        // Only reports analytics for actions 0 to 3. Every action falls through to return false,
        // whatever was reported.
        switch (action) {
            case 0:
                reportShareEvent();
                break;
            case 1:
                reportDeleteEvent();
                break;
            case 2:
                reportMoveEvent();
                break;
            case 3:
                reportPropertyEvent();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Share events exist only for large-file and APK scans, and createBottomAction adds action 0
     * only for those two types.
     */
    private void reportShareEvent() {
        switch (scanType) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_SHARE);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APK_FILE_SHARE);
                break;
            default:
                break;
        }
    }

    /**
     * Delete is tracked for every category except type 3 and unknown types.
     */
    private void reportDeleteEvent() {
        switch (scanType) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_DELETE);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APK_FILE_DELETE);
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REDUNDANCY_FILE_DELETE);
                break;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REPEAT_FILE_DELETE);
                break;
            case 5:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_WECHAT_FILE_DELETE);
                break;
            case 6:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_WHATSAPP_FILE_DELETE);
                break;
            case 7:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LINE_FILE_DELETE);
                break;
            default:
                break;
        }
    }

    /**
     * Move and property events cover types 0, 1, 2 and 4. Chat-app categories send nothing.
     */
    private void reportMoveEvent() {
        switch (scanType) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_MOVE);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APK_FILE_MOVE);
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REDUNDANCY_FILE_MOVE);
                break;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REPEAT_FILE_MOVE);
                break;
            default:
                break;

        }
    }

    private void reportPropertyEvent() {
        switch (scanType) {
            case 0:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_LARGE_FILE_PROPERTY);
                break;
            case 1:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APK_FILE_PROPERTY);
                break;
            case 2:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REDUNDANCY_FILE_PROPERTY);
                break;
            case 4:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REPEAT_FILE_PROPERTY);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for type 3 or any unknown type, and propertyOpenEvent passes that value to
     * notifyEvent as it is.
     */
    public EventPosition getViewerPosition() {
        EventPosition position = null;
        switch (scanType) {
            case 0:
                position = EventPosition.POSITION_LARGE_FILE_VIEWER;
                break;
            case 1:
                position = EventPosition.POSITION_APK_FILE_VIEWER;
                break;
            case 2:
                position = EventPosition.POSITION_REDUNDANCY_FILE_VIEWER;
                break;
            case 4:
                position = EventPosition.POSITION_REPEAT_FILE_VIEWER;
                break;
            case 5:
                position = EventPosition.POSITION_WECHAT_FILE_VIEWER;
                break;
            case 6:
                position = EventPosition.POSITION_WHATSAPP_FILE_VIEWER;
                break;
            case 7:
                position = EventPosition.POSITION_LINE_FILE_VIEWER;
                break;
            default:
                break;
        }
        return position;

    }

    @Override
    protected void refreshActions() {
        if (newTitleBar != null) {
            // Returning to MANAGE drops every selection and restores the category title with the
            // back arrow.
            if (getMode() == SelectActivity.MANAGE) {
                getBottomAction().clearSelection();
                newTitleBar.setTitle(getTitleText()).setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            } else if (getMode() == SelectActivity.SELECT_ALL) {
                selectAllItems();
                newTitleBar.setTitle(String.format(getString(R.string.selected_num), "" + getSelectedItems().size())).setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel))
                        .setLeftText(getTitleText());
            }
            // adapter is the superclass field, refreshed so row checkboxes redraw from the new
            // selection.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void handleBack() {
        // The order of checks matters. While a delete task runs, back only shows a toast;
        // select-all mode steps back to MANAGE; and in MANAGE, a pending selection is cleared
        // before a second back finishes the activity.
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            setMode(SelectActivity.MANAGE);
        } else if (getMode() == SelectActivity.MANAGE) {
            if (getBottomAction().getSelects().isEmpty()) {
                finish();
            } else {
                getBottomAction().clearSelection();
                newTitleBar.setTitle(getTitleText()).setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Runs on every path, including while a delete is running, so the select-all box is always
        // unticked after back.
        if (selectAllCheckBox != null)
            selectAllCheckBox.setChecked(false);
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        // Large-file and APK scans get an extra leading action 0, which onAction reports as a
        // share.
        if (scanType == 1 || scanType == 0) {
            bottomAction.setActions(0, 1, 21, 2, 3, 13, 12);
        } else {
            bottomAction.setActions(1, 21, 2, 3, 13, 12);
        }
        bottomAction.setSelectionListener(this);
        bottomAction.setActionListener(this);
        // The bottom action bar is created hidden. Deletion on this screen goes through the
        // tv_save button instead.
        bottomAction.getActionView().setHidden(true);
        return bottomAction.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_top:
                // The selection list is emptied directly first, so selectAll starts from nothing
                // rather than adding duplicates to earlier picks.
                getBottomAction().getSelects().clear();
                // The box's state is read as it was before this click. The box itself is not
                // toggled here; updateSelectAll sets it from the selection counts.
                if (!selectAllCheckBox.isChecked()) {
                    getBottomAction().selectAll(fileAdapter.getItems());
                } else {
                    getBottomAction().clearSelection();
                }

                break;
            case R.id.tv_save:
                List<DocumentInfo> files;
                // in grid mode only one file per repeat group is shown, so delete the whole group
                if (fileAdapter.getRecyclerView().getLayoutManager() instanceof GridLayoutManager && scanType == 4) {
                    // Each selected grid entry stands for its group. For example, picking the
                    // group-2 entry from lengths [10,10,20,20,20,30] adds list entries 2, 3 and 4.
                    List<DocumentInfo> gridselected = getBottomAction().getSelects();
                    files = new ArrayList<>();
                    for (int i = 0; i < gridselected.size(); i++) {
                        for (int j = 0; j < listFiles.size(); j++) {
                            if (gridselected.get(i).groupId == listFiles.get(j).groupId) {
                                files.add(listFiles.get(j));
                            }
                        }
                    }
                } else {
                    files = getBottomAction().getSelects();
                }
                // Copied into a final local so the anonymous dialog listener can use it.
                final List<DocumentInfo> selectedList = files;
                // The dialog shows the count and total size of the expanded list, so in repeat
                // grid mode it counts every file in the chosen groups.
                getDialog().showDeleteDialog(selectedList.size(), FileHelper.getTotalSize(selectedList), new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // The dialog is dismissed first. The delete then runs as a task, and the
                        // screen goes back to MANAGE with the select-all box cleared.
                        getDialog().dismiss();
                        new BottomAction.DeleteTask(AnalysisFileListActivity.this, selectedList).execute();
                        setMode(SelectActivity.MANAGE);
                        selectAllCheckBox.setChecked(false);
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initTitleBars.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Groups only adjacent entries whose files on disk have the same length, so listFiles must
     * already be ordered with equal sizes next to each other. Equal sizes separated by another
     * size end up in different groups.
     */
    private void markRepeatGroups() {
        // gridFiles is rebuilt from scratch on every call, so repeated calls after deletes or
        // resumes do not pile up entries.
        gridFiles.clear();
        gridFiles.addAll(listFiles);
        if (scanType == 4 && listFiles.size() > 0) {
            try {
                // Only the first entry gets flags set to 1. The loop below sets groupId on every
                // later entry.
                listFiles.get(0).flags = 1;
                listFiles.get(0).groupId = 1;
                listFiles.get(0).repeatCount = 1;
                int start = 0;
                int size = 1;
                int groupCount = 1;
                // Worked example: lengths [10,10,20,20,20,30] give groupId 1,1,2,2,2,3 for entries 0
                // to 5, and repeatCount 2,2,3,3,3,1.
                for (int i = 1; i < listFiles.size(); i++) {
                    // File lengths are read from disk on every comparison, not taken from the
                    // stored size field.
                    if (new File(listFiles.get(i).path).length() == new File(listFiles.get(i - 1).path).length()) {
                        groupCount++;
                    } else {
                        // When a run ends at index i, each of its i - start entries gets that run
                        // length as repeatCount.
                        for (int j = 0; j < i - start; j++) {
                            listFiles.get(start + j).repeatCount = i - start;
                        }
                        start = i;
                        size++;
                        groupCount = 1;
                    }
                    listFiles.get(i).groupId = size;
                }
                // The last run has no following mismatch to close it, so its count is written here
                // after the loop.
                for (int j = 0; j < listFiles.size() - start; j++) {
                    listFiles.get(start + j).repeatCount = listFiles.size() - start;
                }

                // Keeps the first entry of each equal-length run. Stepping j back after a removal
                // compares the next entry with the one kept. With the example lengths, gridFiles
                // ends up holding list entries 0, 2 and 5.
                for (int j = 1; j < gridFiles.size(); j++) {
                    if (new File(gridFiles.get(j).path).length() == new File(gridFiles.get(j - 1).path).length()) {
                        gridFiles.remove(j);
                        j--;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @StringRes
    private int getEmptyStringRes() {
        // Stays -1 for categories 3, 5, 6 and 7, which setRightVisible treats as having no
        // message.
        int resourceId = -1;
        switch (scanType) {
            case 0:
                resourceId = R.string.no_large_files;
                break;
            case 4:
                resourceId = R.string.no_repeat_files;
                break;
            case 2:
                resourceId = R.string.no_redundancy_files;
                break;
            case 1:
                resourceId = R.string.no_apk_files;
                break;
        }
        return resourceId;

    }

    @Override
    protected String getTitleText() {
        // Type 3 and unknown types get an empty title.
        String text = "";
        switch (scanType) {
            case 0:
                text = getString(R.string.disk_clean_large_files);
                break;
            case 4:
                text = getString(R.string.disk_clean_repeat_file);
                break;
            case 2:
                text = getString(R.string.disk_clean_cache_file);
                break;
            case 1:
                text = getString(R.string.disk_clean_apk_file);
                break;
            case 5:
                text = getString(R.string.disk_clean_wechat_files);
                break;
            case 6:
                text = getString(R.string.disk_clean_whatsapp_files);
                break;
            case 7:
                text = getString(R.string.disk_clean_line_files);
                break;
            default:
                break;
        }
        return text;
    }

    private List<DocumentInfo> getFilesByType() {
        List<DocumentInfo> docList;
        switch (scanType) {
            case 0:
                // The tips text is set only when the category's preference allows it, and only for
                // types 0, 2 and 4. Otherwise tipsView keeps its layout text.
                if (AppPreferences.isLargeFileTips(this)) {
                    tipsView.setText(getString(R.string.disk_clean_large_files_desc));
                }
                docList = DApp.getInstance().largeFiles;
                break;
            case 2:
                if (AppPreferences.isCacheFileTips(this)) {
                    tipsView.setText(getString(R.string.disk_clean_cache_files_desc));
                }
                docList = DApp.getInstance().cacheFiles;
                break;
            case 4:
                if (AppPreferences.isRepeatFileTips(this)) {
                    tipsView.setText(getString(R.string.disk_clean_repeat_files_tips));
                }
                docList = DApp.getInstance().duplicateFiles;
                break;
            case 6:
                docList = DApp.getInstance().whatsAppFiles;
                break;
            case 7:
                docList = DApp.getInstance().lineFiles;
                break;
            case 5:
                docList = DApp.getInstance().wechatFiles;
                break;
            case 1:
                docList = DApp.getInstance().apkFiles;
                break;
            default:
                // Unknown types get a fresh empty list, which is not stored on DApp.
                docList = new ArrayList<>();
                break;
        }
        return docList;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the DApp list on every resume, so changes made elsewhere show up in the count
        // and the grouping. The adapter's item list is not replaced here.
        listFiles = getFilesByType();
        countView.setText(Html.fromHtml(String.format(getString(R.string.file_count), getTitleText(), listFiles.size())));
        // The total from the intent is overwritten with the stored per-category value. Type 3 and
        // unknown types keep the current total.
        switch (scanType) {
            case 0:
                totalSize = SharedPrefs.getLong(this, "pre_key_large_file_space", 0L);
                break;
            case 2:
                totalSize = SharedPrefs.getLong(this, "pre_key_cache_space", 0L);
                break;
            case 4:
                totalSize = SharedPrefs.getLong(this, "pre_key_repeat_space", 0L);
                break;
            case 1:
                totalSize = SharedPrefs.getLong(this, "pre_key_apk_space", 0L);
                break;
            case 5:
                totalSize = SharedPrefs.getLong(this, "pre_key_wechatapp_space", 0L);
                break;
            case 6:
                totalSize = SharedPrefs.getLong(this, "pre_key_whatsapp_space", 0L);
                break;
            case 7:
                totalSize = SharedPrefs.getLong(this, "pre_key_line_space", 0L);
                break;
            default:
                break;
        }
        sizeView.setText(FileUtils.convertToHumanReadableSize(this, totalSize));
        // Regrouping after the reload keeps gridFiles and the repeat counts in step with the
        // refreshed list before the redraw.
        markRepeatGroups();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Delivered on the main thread. Every FileChangeEvent is reported as a viewer event for this
     * category.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void propertyOpenEvent(FileChangeEvent event) {
        TrackerHub.getInstance().notifyEvent(getViewerPosition());
    }

}
