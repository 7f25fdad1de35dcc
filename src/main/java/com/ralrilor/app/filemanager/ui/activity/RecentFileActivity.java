/*
 * Shows the non-hidden entries of a local directory as a date-sorted list, with a path bar for
 * moving between directories and taps that open files. Each listing runs on a background thread
 * that reads the directory, sorts the files, turns each one into a DocumentInfo and posts the list
 * back to the UI thread. A shared generation counter drops any result that a newer load has
 * superseded. An optional "look_file_path" extra pins a starting path: back at that path closes
 * the screen, the right title action is hidden, and file taps open files only when the extra is
 * set. The listing reloads on resume when storage permission is held, and after an item is
 * removed.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.os.Environment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.SelectDocumentDelegate;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PathItemView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@LayoutId(value = R.layout.activity_file_recent)
public class RecentFileActivity extends SelectActivity implements View.OnClickListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    private RecyclerView fileList;
    private PathItemView pathView;
    private TextView emptyView;
    private ComnAdapter<DocumentInfo> documentAdapter;
    /**
     * Pinned starting directory read from the intent extra; null means no path is pinned.
     */
    private String lookFilePath;
    /**
     * Time of the last file open, used to ignore taps that follow within one second; it starts at
     * 0, so the first tap always passes.
     */
    private long lastClickTime;
    /**
     * Created in initTitleBars; it rejects entries whose name begins with a dot and entries that
     * no longer exist.
     */
    private FileFilter fileFilter;
    /**
     * Incremented on the UI thread by each load that starts. A load applies its result only if its
     * captured value still matches, so if loads 1 and 2 are both in flight, only load 2 updates
     * the adapter, even when load 1 finishes last.
     */
    private int loadGeneration;

    /**
     * Name, modification time and length are read from the file system here, which is why the
     * conversion runs on the loader thread and not on the UI thread.
     */
    private DocumentInfo toDocumentInfo(File file) {
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.path = file.getPath();
        documentInfo.displayName = file.getName();
        documentInfo.lastModified = file.lastModified();
        documentInfo.size = file.length();
        return documentInfo;
    }

    private List<DocumentInfo> toDocumentInfos(List<File> files) {
        List<DocumentInfo> list = new ArrayList<>();
        for (File file : files) {
            list.add(toDocumentInfo(file));
        }

        return list;
    }


    /**
     * Reloads path in the background; a null or missing path does nothing and leaves the current
     * items showing.
     */
    private void loadDirectory(final String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                final File dir = file;
                // Captured on the calling thread before the worker starts, so the later check
                // compares against whatever loads began in the meantime.
                final int generation = ++loadGeneration;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // listFiles returns null when dir is not a readable directory; both null
                        // and an empty array become an empty list, which clears the adapter.
                        File[] resolveFiles = dir.listFiles(fileFilter);
                        List<File> files;
                        if (resolveFiles != null && resolveFiles.length > 0) {
                            files = Arrays.asList(resolveFiles);
                        } else {
                            files = new ArrayList<>();
                        }

                        FileHelper.sortFilesByDate(files);
                        final List<DocumentInfo> list = toDocumentInfos(files);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stale results are discarded silently.
                                if (generation == loadGeneration) {
                                    documentAdapter.setItems(list);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }


    /**
     * Rebuilds the path bar from the roots in app settings and installs the listener that loads
     * whatever path the bar switches to.
     */
    private void refreshPathItems() {
        List<RootInfo> rootInfos = new ArrayList<>();
        rootInfos.addAll(DApp.getAppSettings().getRoots());
        if (lookFilePath != null) {
            // With a pinned path the right action stays hidden; otherwise it shows only when at
            // least one root exists.
            titleBar.setRightVisiable(false);
        } else {
            titleBar.setRightVisiable(rootInfos.size() != 0);
        }

        pathView.setRoots(rootInfos, lookFilePath, new PathItemView.PathChangeListener() {
            @Override
            public void onPathChanged(String path) {
                if (path == null) {
                    ToastUtils.showShort(R.string.file_not_exist);
                } else {
                    File file = new File(path);
                    // Same background load as loadDirectory and on the same generation counter, so
                    // path-bar loads and resume or removal loads cannot overwrite each other out
                    // of order; unlike loadDirectory, a missing path shows a toast here.
                    if (file.exists()) {
                        final File dir = file;
                        final int generation = ++loadGeneration;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File[] resolveFiles = dir.listFiles(fileFilter);
                                List<File> files;
                                if (resolveFiles != null && resolveFiles.length > 0) {
                                    files = Arrays.asList(resolveFiles);
                                } else {
                                    files = new ArrayList<>();
                                }

                                FileHelper.sortFilesByDate(files);
                                final List<DocumentInfo> list = toDocumentInfos(files);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation == loadGeneration) {
                                            documentAdapter.setItems(list);
                                        }
                                    }
                                });
                            }
                        }).start();

                    } else {
                        ToastUtils.showShort(R.string.file_not_exist);
                    }
                }
            }
        });
    }


    /**
     * Compares plain strings, so "/a/b" and "/a/b/" count as different paths.
     */
    private boolean isAtLookFilePath() {
        return lookFilePath != null && lookFilePath.equals(pathView.getPath());
    }

    /**
     * Returns true when the back press was consumed. A running bottom task blocks it with a toast.
     * In normal mode the path bar pops one level unless it is at the pinned path. In any selection
     * mode the press only returns to normal mode. False tells the caller to finish.
     */
    private boolean handleBackPress() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        } else {
            if (getMode() == SelectActivity.NORMAL) {
                return !isAtLookFilePath() && pathView.popPath();

            } else {
                setMode(SelectActivity.NORMAL);
                return true;
            }
        }

    }


    @Override
    protected void initTitleBars() {
        super.initTitleBars();

        // Must be set before refreshPathItems at the end of this method, because the listener it
        // installs reads fileFilter on the loader thread.
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.exists() && !pathname.getName().startsWith(".");
            }
        };

        lookFilePath = getIntent().getStringExtra("look_file_path");

        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!handleBackPress()) {
                    finish();
                }
            }
        });
        pathView = (PathItemView) findViewById(R.id.piv_path);
        fileList = (RecyclerView) findViewById(R.id.rv_file);
        emptyView = (TextView) findViewById(R.id.tv_empty);


        if (lookFilePath != null) {
            String title = "";
            // Paths under the primary external storage directory get the phone label; any other
            // pinned path gets the SD card label.
            if (lookFilePath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                title = getString(R.string.phone);
            } else {
                title = getString(R.string.sd_card);
            }

            newTitleBar.setLeftText(title);
            newTitleBar.setTitle(title);
            newTitleBar.setTvMoreVisiable(false);
        }

        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        fileList.addItemDecoration(divider);
        fileList.setAdapter(documentAdapter = new ComnAdapter<DocumentInfo>(this)
                .addCell(new SelectDocumentDelegate(this))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, RecyclerView.ViewHolder vh, int position) {
                        File childFile = new File(documentAdapter.getItems().get(position).path);
                        // Directories are entered by pushing their name onto the path bar instead
                        // of being loaded here.
                        if (childFile.isDirectory()) {
                            pathView.pushPath(childFile.getName());
                        } else {

                            // Without a pinned path, file taps do nothing.
                            if (lookFilePath == null) {
                                return;
                            }

                            // Debounce: with opens at t=0 ms and a tap at t=800 ms, the second tap
                            // is ignored; a tap at t=1200 ms opens again.
                            if (System.currentTimeMillis() - lastClickTime < 1000) {
                                return;
                            }

                            lastClickTime = System.currentTimeMillis();

                            FileHelper.openFile(RecentFileActivity.this, childFile);

                        }
                    }

                    @Override
                    public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder vh, int position) {

                        return false;
                    }
                }));

        // Registered with SelectActivity, which reads this adapter for selection and sorting; the
        // secondary layout is a 4-column grid and the primary one is the linear row layout.
        setAdapter(documentAdapter);
        documentAdapter.setSecondaryViewType(R.layout.item_grid_normal_4);
        documentAdapter.setSpanCount(4);
        documentAdapter.setPrimaryViewType(R.layout.document_comn_layout);

        setSortListener(this);

        refreshPathItems();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * At the pinned path, back closes the screen directly without the checks in handleBackPress.
     * Elsewhere it closes only when handleBackPress did not consume the press, through the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtLookFilePath()) {
                finish();
            } else {
                if (handleBackPress()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onAction(View view, int position, List<DocumentInfo> documents) {
        return false;
    }

    @Override
    public void onActionSelected(int action) {
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    /**
     * Reloads the parent directory instead of removing a single row, so the list reflects what is
     * on disk.
     */
    @Override
    public void removeItem(DocumentInfo document) {
        String dir = new File(document.path).getParent();

        loadDirectory(dir);
    }

    @Override
    protected String getTitleText() {
        return "";
    }

    /**
     * When visible is true, the empty view shows and the title actions are hidden; when false, the
     * reverse.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        titleBar.setRightVisiable(!visible);
        emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible && newTitleBar != null) {
            newTitleBar.setTvLayoutVisiable(false);
            newTitleBar.setTvMoreVisiable(false);
        } else if (newTitleBar != null) {
            newTitleBar.setTvLayoutVisiable(true);
            newTitleBar.setTvMoreVisiable(true);

        }
    }

    @Override
    protected BottomAction createBottomAction() {
        return BottomAction.create(this).setActions(0, 1, 21, 2, 3, 4, 12, 13).setActionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when storage permission is held. Roots are refreshed first, then the path
        // bar's current path is reloaded, so changes made while the screen was away appear.
        if (PermissionUtils.isGranted(PermissionConstants.getPermissions("android.permission-group.STORAGE"))) {
            AppSettings.notifyRootsChanged(this, "com.ralrilor.app.filemanager.externalstorage.documents");
            loadDirectory(pathView.getPath());
        }
    }
}
