/*
 * Shows the children of one document of a storage root, read through the root's document provider,
 * and lets the host SelectActivity act on them; the audio and video history tabs instead read the
 * play-history provider. onCreate reads the root, document, app type and tab from the arguments,
 * and initViews builds the list and the select-all box. onActivityCreated attaches the adapter,
 * hands it to the host when the page is visible, and starts refresh. DocumentLoader runs load on a
 * worker; back on the main thread it fills and sorts the adapter and calls onDeleted to update the
 * count, the empty hint and the select-all box. Tapping a row opens an app, an archive, a folder
 * page or a file, depending on the root and the file type.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import android.provider.DocumentsContract;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;
import com.ralrilor.app.filemanager.ui.provider.AppsProvider;
import com.ralrilor.app.filemanager.ui.provider.AudioProvider;
import com.ralrilor.app.filemanager.ui.provider.VideoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of DocumentActivity: the children of a document of a root's provider. App pages keep
 * the installed or the system apps; the audio and video tabs are 0 all, 1 play history (rows of
 * AudioProvider / VideoProvider) and, for audio, 2 recordings. The RecyclerView carries this
 * fragment as its tag.
 */
@LayoutId(R.layout.fragment_document)
public class DocumentFragment extends BaseFragment {
    /**
     * Marks that there is no filter between system and other apps; the other appType values are 0
     * and 1.
     */
    private static final int ALL_APPS = -1;

    public CheckBox selectAllCheckBox;
    public int tabIndex;
    private RootInfo root;
    private DocumentInfo document;
    private int appType = ALL_APPS;
    private RecyclerView recyclerView;
    private View selectLayout;
    private TextView totalCountText;
    private ComnAdapter<DocumentInfo> adapter;

    public static DocumentFragment newInstance(RootInfo root, DocumentInfo document) {
        Bundle args = new Bundle();
        args.putParcelable("root", root);
        args.putParcelable("doc", document);
        DocumentFragment fragment = new DocumentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static DocumentFragment newAppListInstance(RootInfo root, DocumentInfo document, boolean system) {
        DocumentFragment fragment = newInstance(root, document);
        // appType 1 keeps system apps and 0 keeps the rest; load compares each documentId's
        // SYSTEM_APPS prefix with this value.
        fragment.getArguments().putInt("appType", system ? 1 : 0);
        return fragment;
    }

    public static DocumentFragment newTabInstance(RootInfo root, DocumentInfo document, int tabIndex) {
        DocumentFragment fragment = newInstance(root, document);
        // Pages made without this key read tabIndex 0, the all tab.
        fragment.getArguments().putInt("tabIndex", tabIndex);
        return fragment;
    }

    /** The page is read from its arguments, which outlive a recreation of the activity. */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = getArguments().getParcelable("root");
        document = getArguments().getParcelable("doc");
        // Pages made by plain newInstance carry no appType, so the default keeps every app.
        appType = getArguments().getInt("appType", ALL_APPS);
        tabIndex = getArguments().getInt("tabIndex");
    }

    /**
     * Casts on each call, so the hosting activity must be a SelectActivity.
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
        // The tag is the fragment itself, so code that holds only the RecyclerView can reach this
        // page.
        recyclerView.setTag(this);
        selectLayout = findView(R.id.select_layout);
        totalCountText = (TextView) findView(R.id.total_count);
        selectAllCheckBox = (CheckBox) findView(R.id.cb_select);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled when this runs. Checking it switches the host to
                // select-all mode; unchecking clears the selection, returns the host to manage
                // mode and redraws the rows.
                if (selectAllCheckBox.isChecked()) {
                    host().setMode(SelectActivity.SELECT_ALL);
                } else {
                    host().getBottomAction().clearSelection();
                    host().setMode(SelectActivity.MANAGE);
                    getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getAdapter creates the adapter lazily, so this is the point where it first exists.
        recyclerView.setAdapter(getAdapter());
        // The visible page (the only one outside a pager) drives the activity's actions.
        if (getUserVisibleHint()) {
            host().setAdapter(getAdapter());
        }
        refresh();
    }

    public ComnAdapter<DocumentInfo> getAdapter() {
        // Built on first use and only while attached; before that the method returns null.
        if (adapter == null && getActivity() != null) {
            adapter = new ComnAdapter<DocumentInfo>(getActivity());
            adapter.addCell(new SelectDocumentDelegate(host())).setListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                    openDocument(adapter.getItems().get(position));
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });
            // The adapter gets a list row layout and a grid cell layout with four columns.
            adapter.setPrimaryViewType(R.layout.document_comn_layout);
            adapter.setSecondaryViewType(R.layout.item_grid_normal_4);
            adapter.setSpanCount(4);
        }
        return adapter;
    }

    private void openDocument(DocumentInfo info) {
        DocumentActivity activity = (DocumentActivity) getActivity();
        // The root decides first: app roots launch the app and archive roots offer open options
        // whatever the file type. Otherwise fileType 1 opens a nested page of this class for that
        // document, and anything else is opened as a file by its path.
        if (root.isApp()) {
            FileHelper.launchApp(activity, info);
        } else if (root.isCompress()) {
            FileHelper.showOpenOptions(activity, info, false);
        } else if (info.fileType == 1) {
            activity.showFragment(newInstance(root, info));
        } else {
            FileHelper.openFile(activity, new File(info.path));
        }
    }

    /** Loads the page again on a worker thread. */
    public void refresh() {
        // Does nothing while detached, because the resolver comes from the activity.
        if (getActivity() == null) return;
        new DocumentLoader(getActivity().getContentResolver()).execute();
    }

    private boolean isHistoryTab() {
        // Only tab 1 of an audio or video root reads the play history; every other page reads the
        // provider's children.
        return (root.isAudio() || root.isVideos()) && tabIndex == 1;
    }

    private Uri historyUri() {
        return root.isAudio() ? AudioProvider.getContentUri() : VideoProvider.getContentUri();
    }

    private List<DocumentInfo> load(ContentResolver resolver) {
        List<DocumentInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (isHistoryTab()) {
                // History rows come newest first by lastModified. Other pages ask the provider for
                // the children of this page's document with no sort order, and onPostExecute sorts
                // them later.
                cursor = resolver.query(historyUri(), null, null, null, "lastModified DESC");
            } else {
                cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(root.authority, document.documentId),
                        null, null, null, null);
            }
            while (cursor != null && cursor.moveToNext()) {
                DocumentInfo info = isHistoryTab() ? fromHistory(cursor) : fromDocument(cursor);
                // Rows whose file no longer exists are skipped, including history rows of deleted
                // files.
                if (info.path == null || !new File(info.path).exists()) continue;
                // Example: on a system-apps page (appType 1) a row is kept only when its
                // documentId starts with SYSTEM_APPS; on appType 0 it is kept only when it does
                // not.
                if (appType != ALL_APPS && info.documentId.startsWith(AppsProvider.SYSTEM_APPS) != (appType == 1)) continue;
                // the audio recordings tab keeps the files of recording folders
                if (root.isAudio() && tabIndex == 2 && !info.path.toLowerCase().contains("record")) continue;
                list.add(info);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    private DocumentInfo fromDocument(Cursor cursor) {
        // The provider's row carries no root id or document uri, so both are filled in from this
        // page's root.
        DocumentInfo info = DocumentInfo.fromCursor(root.authority, cursor);
        info.rootId = root.rootId;
        info.derivedUri = DocumentsContract.buildDocumentUri(root.authority, info.documentId);
        return info;
    }

    private DocumentInfo fromHistory(Cursor cursor) {
        // History rows have only a path, a title and lastModified, so no documentId or uri is set
        // here.
        DocumentInfo info = new DocumentInfo(DocumentInfo.getCursorString(cursor, "path"));
        info.displayName = DocumentInfo.getCursorString(cursor, "title");
        info.lastModified = DocumentInfo.getCursorLong(cursor, "lastModified");
        info.rootId = root.rootId;
        return info;
    }

    private class DocumentLoader extends AppExecutors<Void, Void, List<DocumentInfo>> {
        private final ContentResolver resolver;

        DocumentLoader(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        protected List<DocumentInfo> doInBackground(Void... voids) {
            // Runs off the main thread, so the provider queries do not block the UI.
            return load(resolver);
        }

        @Override
        protected void onPostExecute(List<DocumentInfo> list) {
            // The load may finish after the page was detached or before its views exist; in that
            // case the result is dropped.
            if (getActivity() == null || recyclerView == null) return;
            host().hideLoading();
            getAdapter().setItems(list);
            // the play history keeps its newest-first order
            if (!isHistoryTab()) FileHelper.sortAdapterByCurrentOrder(getAdapter());
            getAdapter().notifyDataSetChanged();
            // Reused after loading to refresh the count, the empty hint and the select-all box.
            onDeleted();
        }
    }

    /** Brings the empty hint, the count and the select-all box in line with the items. */
    public void onDeleted() {
        int count = getAdapter().getItems().size();
        setRightVisible(count == 0);
        totalCountText.setText(String.format(getString(R.string.total_count), String.valueOf(count)));
        // Compares only sizes: for example, 5 selected items on a 5-row page check the box, and an
        // empty page never checks it.
        selectAllCheckBox.setChecked(count > 0 && host().getSelectedItems().size() == count);
    }

    /** empty shows the empty hint instead of the select-all bar. */
    public void setRightVisible(boolean empty) {
        setEmptyViewVisible(empty);
        selectLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /** oldPaths.get(i) is the path items.get(i) had before a move or rename. */
    public void updatePaths(List<DocumentInfo> items, List<String> oldPaths) {
        // Pairs are walked up to the length of the shorter list, and every row whose path equals
        // an old path takes the new path and a display name from its last segment. Example: a row
        // at /a/x.mp3 with oldPaths [/a/x.mp3] and items[0].path /b/y.mp3 becomes /b/y.mp3, named
        // y.mp3.
        for (int i = 0; i < items.size() && i < oldPaths.size(); i++) {
            for (DocumentInfo info : getAdapter().getItems()) {
                if (oldPaths.get(i).equals(info.path)) {
                    info.path = items.get(i).path;
                    info.displayName = new File(info.path).getName();
                }
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    /** Removes play-history rows (the files stay). */
    public void deleteItems(List<DocumentInfo> items) {
        List<DocumentInfo> removed = new ArrayList<>(items);
        // Each row is deleted from the history provider by its path on the calling thread. The
        // host then returns to normal mode, and the rows leave the adapter.
        for (DocumentInfo info : removed) {
            getActivity().getContentResolver().delete(historyUri(), "path=?", new String[]{info.path});
        }
        host().setMode(SelectActivity.NORMAL);
        getAdapter().removeItems(removed);
        onDeleted();
    }
}
