/*
 * Lists the files under one document-provider root so the user can pick them through the host
 * SelectActivity's selection modes. refreshData starts a Loader that queries the root's children
 * off the main thread. The Loader hands the list to the lazily made adapter, updates the count
 * line and resets the select-all box. The select-all box moves the host between SELECT_ALL and
 * MANAGE.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of SelectEncryptTypeActivity (0 image, 1 audio, 2 docs, 3 video): the files of the
 * root's provider, to be picked for the vault. The RecyclerView carries this fragment as its tag.
 */
@LayoutId(R.layout.fragment_document)
public class SelectEncryptTypeFragment extends BaseFragment {
    /**
     * The box is unchecked again after every load.
     */
    public CheckBox selectAllBox;
    private int type;
    private RootInfo root;
    private RecyclerView recyclerView;
    private View selectLayout;
    private TextView totalCountText;
    private ComnAdapter<DocumentInfo> adapter;

    public static SelectEncryptTypeFragment newInstance(int type, RootInfo root) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelable("root", root);
        SelectEncryptTypeFragment fragment = new SelectEncryptTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The page is read from its arguments, which outlive a recreation of the activity. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt("type");
        root = getArguments().getParcelable("root");
    }

    /**
     * Valid only while the fragment is attached, and the cast assumes the host is a
     * SelectActivity.
     */
    private SelectActivity host() {
        return (SelectActivity) getActivity();
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rv_file);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setTag(this);
        selectLayout = findView(R.id.select_layout);
        totalCountText = (TextView) findView(R.id.total_count);
        selectAllBox = (CheckBox) findView(R.id.cb_select);
        selectAllBox.setOnClickListener(v -> {
            // Checking the box selects every row through the host's SELECT_ALL mode; unchecking it
            // clears the chosen files, falls back to MANAGE and redraws the rows so their checks
            // disappear.
            if (selectAllBox.isChecked()) {
                host().setMode(SelectActivity.SELECT_ALL);
            } else {
                host().getBottomAction().clearSelection();
                host().setMode(SelectActivity.MANAGE);
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before the first load, so the result has a list to land in.
        recyclerView.setAdapter(getAdapter());
        refreshData();
    }

    public ComnAdapter<DocumentInfo> getAdapter() {
        // Returns null while the fragment is detached; once made, the same adapter is returned on
        // every call.
        if (adapter == null && getActivity() != null) {
            adapter = new ComnAdapter<DocumentInfo>(getActivity());
            adapter.addCell(new SelectDocumentDelegate(host()));
            // Two row layouts are set up, a list row and a grid cell, with 4 cells per row for the
            // grid.
            adapter.setPrimaryViewType(R.layout.document_comn_layout);
            adapter.setSecondaryViewType(R.layout.item_grid_normal_4);
            adapter.setSpanCount(4);
        }
        return adapter;
    }

    /** Loads the root's files again on a worker thread. */
    public void refreshData() {
        // Does nothing while the fragment is detached or when the arguments carried no root.
        if (getActivity() != null && root != null) {
            new Loader().execute();
        }
    }

    private class Loader extends AppExecutors<Void, Void, List<DocumentInfo>> {
        @Override
        protected List<DocumentInfo> doInBackground(Void... voids) {
            List<DocumentInfo> list = new ArrayList<>();
            Cursor cursor = null;
            try {
                // All columns of the root's direct children are requested, because the projection
                // is null.
                cursor = getActivity().getContentResolver().query(
                        DocumentsContract.buildChildDocumentsUri(root.authority, root.documentId), null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String path = DocumentInfo.getCursorString(cursor, "path");
                    // Children without a path are skipped, and so are those whose path is not an
                    // existing regular file, such as a folder or a removed file.
                    if (path == null || !new File(path).isFile()) {
                        continue;
                    }
                    DocumentInfo info = DocumentInfo.fromCursor(root.authority, cursor);
                    // Each item carries this page's root id.
                    info.rootId = root.rootId;
                    list.add(info);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<DocumentInfo> list) {
            // Results that arrive after the fragment is gone are discarded.
            if (getActivity() == null || recyclerView == null) {
                return;
            }
            getAdapter().setItems(list);
            getAdapter().notifyDataSetChanged();
            setEmptyViewVisible(list.isEmpty());
            // The select bar is hidden when there is nothing to select.
            selectLayout.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
            // The total-count string gets the number as text, for example "12" for twelve files.
            totalCountText.setText(String.format(getString(R.string.total_count), String.valueOf(list.size())));
            // A fresh list starts with nothing selected, so the box is cleared.
            selectAllBox.setChecked(false);
        }
    }
}
