package com.ralrilor.app.filemanager.ui.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One storage volume as a folder browser: 1 the phone's shared storage, 2 the SD card. Its list
 * is tagged with the fragment, so the host SelectActivity finds the page from its adapter.
 * Folders open in place (navigator keeps the path), files open with FileHelper.openFile.
 */
@LayoutId(R.layout.fragment_storage)
public class StorageFragment extends BaseFragment {
    private static final String ARG_STORAGE_TYPE = "storage_type";

    public Navigator navigator;
    public View emptyView;
    public RecyclerView listView;
    private TextView pathView;
    private ComnAdapter<DocumentInfo> adapter;

    /** Hidden files (dot names) are left out, as in the other storage screens. */
    private final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.exists() && !f.getName().startsWith(".");
        }
    };

    public static StorageFragment newInstance(int storageType) {
        StorageFragment fragment = new StorageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STORAGE_TYPE, storageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        final SelectActivity activity = (SelectActivity) getActivity();
        int storageType = getArguments() != null ? getArguments().getInt(ARG_STORAGE_TYPE, 1) : 1;
        String root = storageType == 2 ? FileHelper.getRemovableStoragePath(activity, true)
                : Environment.getExternalStorageDirectory().getAbsolutePath();
        navigator = new Navigator(root);
        emptyView = findView(R.id.tv_empty);
        pathView = (TextView) findView(R.id.tv_path);
        listView = (RecyclerView) findView(R.id.rv_file);
        listView.setTag(this);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        DividerItemDecoration decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        listView.addItemDecoration(decoration);
        adapter = new ComnAdapter<DocumentInfo>(activity);
        adapter.addCell(new SelectDocumentDelegate(activity)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (position < adapter.getItems().size()) {
                    navigateTo(adapter.getItems().get(position).path);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return true;
            }
        });
        adapter.setPrimaryViewType(R.layout.document_comn_layout);
        adapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        adapter.setSpanCount(4);
        listView.setAdapter(adapter);
        // The first page made becomes the screen's list; a pager hands over later pages itself.
        if (activity.getAdapter() == null) {
            activity.setAdapter(adapter);
        }
        navigateTo(navigator.getPath());
    }

    public ComnAdapter<DocumentInfo> getAdapter() {
        return adapter;
    }

    /**
     * A folder is listed (and becomes the current path); a file is opened. A path that does not
     * exist any more falls back to its nearest existing parent inside this volume.
     */
    public void navigateTo(String path) {
        if (TextUtils.isEmpty(path) || adapter == null) {
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FileHelper.openFile(activity, file);
            }
            return;
        }
        while (!file.exists() && file.getParentFile() != null && navigator.contains(file.getParent())) {
            file = file.getParentFile();
        }
        navigator.path = file.getAbsolutePath();
        if (pathView != null) {
            pathView.setText(navigator.path);
        }
        final File dir = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = dir.listFiles(fileFilter);
                List<File> list = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
                FileHelper.sortFilesByName(list);
                final List<DocumentInfo> items = new ArrayList<>();
                for (File f : list) {
                    items.add(new DocumentInfo(f.getPath()));
                }
                if (listView != null) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!dir.getAbsolutePath().equals(navigator.path)) {
                                return;
                            }
                            adapter.setItems(items);
                            FileHelper.sortAdapterByCurrentOrder(adapter);
                        }
                    });
                }
            }
        }).start();
    }

    /** The current folder of a storage page and the way back up to its volume root. */
    public class Navigator {
        private final String root;
        private String path;

        Navigator(String root) {
            this.root = root;
            this.path = root;
        }

        public String getPath() {
            return path;
        }

        boolean contains(String other) {
            return !TextUtils.isEmpty(root) && (other.equals(root) || other.startsWith(root + File.separator));
        }

        /** Opens the parent folder; false when already at the volume root. */
        public boolean goBack() {
            if (TextUtils.isEmpty(path) || path.equals(root)) {
                return false;
            }
            navigateTo(new File(path).getParent());
            return true;
        }
    }
}
