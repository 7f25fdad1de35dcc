/*
 * Lists the files of one category, taken from the list given at creation, and lets the user select
 * them through the host SelectActivity's bottom action. refreshList filters that list by existence
 * and MIME type, and updateSelection then brings the select-all box in line with the host's
 * selection. A tap on the top bar either selects every listed file or clears the selection. The
 * documents list is kept in a field set by newInstance, not in the arguments, which hold only the
 * tab index.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the chat-app cleaner: the images (tab 0), videos (tab 1) or other files (tab 2) of
 * the app's file list, with a select-all row. Its RecyclerView carries the fragment as its tag,
 * which is how AppCleanActivity finds the current tab.
 */
@LayoutId(R.layout.fragment_app_clean)
public class AppCleanFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Public so the host can read the select-all state; it is checked only when the tab has items
     * and every one of them is selected.
     */
    public CheckBox checkBox;
    public List<DocumentInfo> documents = new ArrayList<>();
    private ComnAdapter<DocumentInfo> adapter;
    private TextView emptyView;

    public static AppCleanFragment newInstance(int tab, List<DocumentInfo> documents) {
        AppCleanFragment fragment = new AppCleanFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        fragment.setArguments(args);
        // A null list becomes an empty one, so refreshList can always iterate it.
        fragment.documents = documents != null ? documents : new ArrayList<DocumentInfo>();
        return fragment;
    }

    public ComnAdapter<DocumentInfo> getAdapter() {
        return adapter;
    }

    @Override
    protected void initViews() {
        checkBox = (CheckBox) findView(R.id.cb_select);
        emptyView = (TextView) findView(R.id.tv_empty);
        findView(R.id.cl_top).setOnClickListener(this);
        RecyclerView fileList = (RecyclerView) findView(R.id.rv_file);
        // The tag is the fragment itself, so code that holds only the RecyclerView can reach this
        // page.
        fileList.setTag(this);
        fileList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new ComnAdapter<DocumentInfo>(activity).addCell(new SelectDocumentDelegate((SelectActivity) activity));
        fileList.setAdapter(adapter);
        refreshList();
    }

    /** Keeps the files of this tab's kind that still exist. */
    public void refreshList() {
        // Example: a file typed image/jpeg lands only in tab 0, video/mp4 only in tab 1, and
        // application/pdf only in tab 2; any other tab value keeps nothing.
        int tab = getArguments().getInt("tab");
        List<DocumentInfo> files = new ArrayList<>();
        for (DocumentInfo info : documents) {
            File file = new File(info.path);
            // Files deleted since the list was built are dropped and not shown.
            if (!file.exists()) {
                continue;
            }
            String type = FileUtils.getTypeForFile(file);
            boolean image = type.startsWith("image/");
            boolean video = type.startsWith("video/");
            if ((tab == 0 && image) || (tab == 1 && video) || (tab == 2 && !image && !video)) {
                files.add(info);
            }
        }
        adapter.setItems(files);
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        updateSelection();
    }

    /** The select-all box is checked when every file of this tab is selected. */
    public void updateSelection() {
        List<DocumentInfo> selected = ((SelectActivity) activity).getSelectedItems();
        // An empty tab never shows the box checked, because containsAll of an empty list would be
        // true.
        checkBox.setChecked(!adapter.getItems().isEmpty() && selected.containsAll(adapter.getItems()));
        // Redraws every row after a selection change.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        SelectActivity selectActivity = (SelectActivity) activity;
        // The click lands on the top bar, not on the box, so the box still shows the old state:
        // checked means everything was selected and this tap deselects.
        if (checkBox.isChecked()) {
            selectActivity.getBottomAction().clearSelection();
        } else {
            // The host's selection is emptied first, so only this tab's files are handed to
            // selectAll.
            selectActivity.getBottomAction().getSelects().clear();
            selectActivity.getBottomAction().selectAll(adapter.getItems());
        }
        updateSelection();
    }
}
