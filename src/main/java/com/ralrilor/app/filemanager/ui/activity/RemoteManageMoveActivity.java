/*
 * Lets the user pick a folder on the connected FTP server and move a set of remote files into it,
 * or create a new folder there first. start stores the files to move in static fields and launches
 * the screen. ListDirTask lists folders through the FtpClientService singleton and updates the
 * shared currentPath and currentFiles, which drive the path bar and the list. Tapping the
 * move-here view runs FileMoveTask, which renames each file into the shown path and then closes
 * the screen. Because this state is static, currentPath survives between launches, and start must
 * run before a move so sourceFiles is set.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.os.AsyncTask;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.NetworkUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.net.FtpClientService;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.ListModeAdapterHelper;
import com.ralrilor.app.filemanager.view.PathItemView;
import com.ralrilor.app.filemanager.view.PathRemoteView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@LayoutId(R.layout.activity_file_operate)
public class RemoteManageMoveActivity extends ComnActivity implements View.OnClickListener {

    private static String sourceDir = "/";
    /**
     * Files to move, set by start and read by FileMoveTask; static so the newly launched instance
     * can reach them.
     */
    private static List<DocumentInfo> sourceFiles;
    /**
     * Last folder listed successfully; being static, a later launch opens at this folder again.
     */
    private static String currentPath = "/";
    /**
     * Entries of the shown folder, also used by createFolder to reject duplicate names; set to
     * null in onDestroy.
     */
    private static List<DocumentInfo> currentFiles;

    private PathRemoteView pathView;
    private ComnAdapter<DocumentInfo> fileAdapter;
    private PermissionDialog inputDialog;
    private TextView moveHereView;

    private void createFolder(String path, String name) {
        if (NetworkUtils.isConnected(this)) {
            // If any existing entry's name is not different from the new one, the method returns
            // silently and the dialog stays open.
            for (DocumentInfo doc : currentFiles) {
                if (!FileHelper.isNameDifferent(doc.displayName, name)) {
                    return;
                }
            }
            // The new folder path joins parent and name, so "/pub" and "new" give "/pub/new".
            new FileMoveTask(this, path + File.separator + name, true).execute();
            // The input is cleared before dismissing, so the reused dialog opens empty next time.
            inputDialog.getEditText().setText("");
            inputDialog.dismiss();

        } else {
            ToastUtils.showShort(getString(R.string.network_error));
        }
    }

    class ListDirTask extends AsyncTask<String, Integer, List<DocumentInfo>> {

        /**
         * Weak, so a finished activity is not held just for its loading indicator.
         */
        private WeakReference<ComnActivity> activityRef;
        private String dirPath;

        public ListDirTask(ComnActivity activity, String path) {
            activityRef = new WeakReference<>(activity);
            this.dirPath = path;
        }

        protected final List<DocumentInfo> listDir(String... params) {
            // Stays null when the listing throws, which showDirectory treats as failure.
            List<DocumentInfo> files = null;
            try {
                files = FtpClientService.getInstance().listSubDir(dirPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return files;
        }

        protected final void showDirectory(List<DocumentInfo> result) {
            super.onPostExecute(result);
            if (activityRef.get() != null) {
                activityRef.get().hideLoading();
            }
            // On failure currentPath is left unchanged and the list shows empty, so the path bar
            // still names the previous folder.
            if (result != null) {
                currentPath = dirPath;
                // Copied into a new list, which is then sorted and handed to the adapter.
                currentFiles = new ArrayList<>(result);
            } else {
                currentFiles = new ArrayList<>();
            }
            pathView.setPath(currentPath);
            FileHelper.sortDocumentsByType(currentFiles);
            fileAdapter.setItems(currentFiles);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().showLoading();
            }
        }

        @Override
        protected List<DocumentInfo> doInBackground(String... params) {
            return listDir(params);
        }

        @Override
        protected void onPostExecute(List<DocumentInfo> result) {
            showDirectory(result);
        }
    }

    class FileMoveTask extends AsyncTask<String, Integer, Boolean> {

        private WeakReference<ComnActivity> activityRef;
        private FtpClientService ftpService;
        private boolean isCreateDir;
        private String targetPath;
        private int successCount;

        public FileMoveTask(ComnActivity activity, String path, boolean isCreateDir) {
            activityRef = new WeakReference<>(activity);
            this.targetPath = path;
            this.isCreateDir = isCreateDir;
            ftpService = FtpClientService.getInstance();
        }

        protected final Boolean moveOrCreate(String... params) {
            // Stays false if an exception is thrown, even after some renames succeeded.
            boolean result = false;
            try {
                if (isCreateDir) {
                    result = ftpService.mkDir(targetPath);
                } else {
                    // Each file is renamed separately; a failed rename is skipped and the loop
                    // goes on with the next file.
                    for (DocumentInfo doc : sourceFiles) {
                        // A slash is added only when the parent path lacks one; e.g. path "/a",
                        // name "x.txt" and target "/b/" give from "/a/x.txt" and to "/b/x.txt".
                        String from = doc.path.endsWith("/") ? doc.path + doc.displayName
                                : doc.path + File.separator + doc.displayName;
                        String to = targetPath.endsWith("/") ? targetPath + doc.displayName
                                : targetPath + File.separator + doc.displayName;
                        if (ftpService.rename(from, to)) {
                            successCount++;
                        }
                    }
                    // True only when every file moved.
                    result = successCount == sourceFiles.size();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected final void showResult(Boolean result) {
            super.onPostExecute(result);
            if (activityRef.get() != null) {
                activityRef.get().hideLoading();
            }
            if (isCreateDir) {
                // A failed mkdir is reported, but the folder is listed again either way.
                if (!result) {
                    ToastUtils.showShort(getString(R.string.create_dir_failed));
                }
                new ListDirTask(RemoteManageMoveActivity.this, pathView.getPath()).execute();
            } else {
                // Example: with 5 files and 3 moved, the success text shows 3 followed by the
                // cancel text with 2; when all moved only the success part shows. The screen then
                // closes in every move case.
                ToastUtils.showShort(String.format(getString(R.string.move_file_result_success), successCount)
                        + ((sourceFiles.size() - successCount > 0) ? String.format(getString(R.string.move_file_result_cancel), sourceFiles.size() - successCount) : ""));
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return moveOrCreate(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }

    /**
     * Must run before the screen opens, since the move reads sourceFiles; the list reference is
     * stored as given.
     */
    public static void start(List<DocumentInfo> fileList, String path) {
        sourceFiles = fileList;
        sourceDir = path;
        ActivityUtils.startActivity(RemoteManageMoveActivity.class);
    }

    private void showCreateFolderDialog() {
        // Refuses to open the prompt while the progress bar is shown.
        if (isProgressBarShown()) {
            ToastUtils.showShort(R.string.moving_file);
        } else {
            // Created once and reused for later prompts.
            if (inputDialog == null) {
                inputDialog = new PermissionDialog(this);
            }
            inputDialog.showInputDialog(new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    String folderName = inputDialog.getEditText().getText().toString().trim();
                    createFolder(pathView.getPath(), folderName);
                }
            });
        }
    }

    /**
     * Starts a listing of the parent folder and returns true, or returns false at the root.
     * Examples: "/a/b" lists "/a"; "/a" yields "" which becomes "/"; "/" returns false, so callers
     * close the screen or fall back to default back handling. currentPath itself changes only once
     * that listing succeeds.
     */
    private boolean navigateUp() {
        boolean result = false;
        if (currentPath.contains("/")) {
            String parentPath;
            if (!currentPath.equals("/")) {
                parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            } else {
                return false;
            }
            if (TextUtils.isEmpty(parentPath)) {
                parentPath = "/";
            }
            new ListDirTask(this, parentPath).execute();
            result = true;
        }
        return result;
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the back arrow closes the screen.
                if (!navigateUp()) {
                    finish();
                }
            }
        });

        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        });

        pathView = findViewById(R.id.prv_path);
        pathView.setVisibility(View.VISIBLE);
        ((PathItemView) findViewById(R.id.piv_path)).setVisibility(View.GONE);

        RecyclerView fileList = findViewById(R.id.rv_file);
        moveHereView = findViewById(R.id.tv_operate_here);
        titleBar.setTitle(getString(R.string.move_file_to));
        moveHereView.setText(R.string.move_to_here);
        moveHereView.setOnClickListener(this);

        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
        fileList.addItemDecoration(dividerItemDecoration);

        fileAdapter = new ComnAdapter<>(this);
        // Only folder taps open a listing; file taps and long presses do nothing.
        fileAdapter.addCell(new ListModeAdapterHelper(null, false)).setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
                DocumentInfo doc = fileAdapter.getItems().get(position);
                // fileType 1 is a folder
                if (doc.fileType == 1) {
                    String path = doc.path;
                    // Joins with exactly one slash, so a folder "x" under "/" lists "/x".
                    if (path.endsWith("/")) {
                        path = path + doc.displayName;
                    } else {
                        path = doc.path + File.separator + doc.displayName;
                    }
                    new ListDirTask(RemoteManageMoveActivity.this, path).execute();
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        fileList.setAdapter(fileAdapter);

        // Tapping a segment in the path bar lists that path.
        pathView.navigateTo(currentPath, new PathRemoteView.PathChangeListener() {
            @Override
            public void onPathChanged(String path) {
                new ListDirTask(RemoteManageMoveActivity.this, path).execute();
            }
        });

        // The first listing starts from the static currentPath, which may be a folder from an
        // earlier visit.
        new ListDirTask(this, currentPath).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_operate_here:
                // Disabled so a second tap cannot start another move; the task closes the screen
                // when it ends.
                moveHereView.setEnabled(false);
                new FileMoveTask(this, pathView.getPath(), false).execute();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the listing is dropped; sourceFiles and currentPath keep their values.
        currentFiles = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder when possible; at the root it falls through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && navigateUp()) return true;
        return super.onKeyDown(keyCode, event);
    }
}
