/*
 * Lets the user pick a destination folder and then moves the pending files into it or extracts an
 * archive there, or, when opened with a look path, simply browses a folder and opens files.
 * Callers hand over the source list and operation name through static fields set by
 * startWithKeepSource before the activity starts. PathItemView reports each folder change, a
 * background thread lists it and the adapter shows the result. Tapping the operate button checks
 * SD card access and starts MoveFilesTask or ExtractTask. MoveFilesTask asks about name clashes on
 * the UI thread while its worker waits, then reports back through showMoveResult, which closes the
 * screen.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.misc.AppSettings;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.FileDelegate;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.view.ConflictDialog;
import com.ralrilor.app.filemanager.view.PathItemView;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * comn查看文件的目录结构以及其他
 */
@LayoutId(value = R.layout.activity_file_operate)
public class ComnFileOperateActivity extends ComnActivity implements View.OnClickListener{


    private RecyclerView fileList;
    private PathItemView pathView;
    private View dividerView;

    private ComnAdapter<File> fileAdapter;
    private FileFilter visibleFileFilter;

    private PermissionDialog createDirDialog;
    private TextView operateHereButton;
    /**
     * Set to this activity in initTitleBars and used by MoveFilesTask to check SD card access,
     * start the auth screen and transfer files.
     */
    public static Context appContext ;
    /**
     * Time of the last accepted file open, used to ignore repeated taps that come within 1000 ms.
     */
    private long lastClickTime;
    /**
     * Bumped on each folder change so a listing that finishes after a newer one was requested is
     * dropped instead of overwriting it.
     */
    private int listingGeneration;
    private ConflictDialog conflictDialog;
    /**
     *  zip的路径
     */
    private String unzipPath;
    private String lookPath;
    /**
     * Set by startWithKeepSource and read by onClick; MoveFilesTask receives this same list and
     * removes entries from it as it works. onDestroy sets it back to null.
     */
    private static List<DocumentInfo> pendingFiles;
    /**
     * Selects the title, button text, busy message and task; the values checked are
     * "file_operate_move", "file_operate_uncompress" and "file_operate_download".
     */
    private static String operation;
    private static boolean keepSource;

    /**
     * Moves each source into destDir on a background thread and returns a map from old absolute
     * path to new absolute path. On a name clash the worker blocks until the user picks skip,
     * rename or overwrite in a dialog on the UI thread.
     */
    static class MoveFilesTask extends AppExecutors<Void,Integer,HashMap<String,String>> {
        private List<DocumentInfo> sourceFiles;
        /**
         * The worker blocks on this lock while the conflict dialog is open; the dialog listeners
         * or skipConflict open it.
         */
        private ConditionVariable conflictLock;
        /**
         * Destination of the file being moved, shared with the UI thread: skip sets it to null,
         * rename replaces it, overwrite leaves it as is.
         */
        private File targetFile;
        private File destDir;
        private WeakReference<ComnFileOperateActivity> activityRef;
        /**
         * Counts sources that did not exist or whose clash was skipped; it is shown in the result
         * toast.
         */
        private int skippedCount;
        private HashMap<String,String> resultMap;

        MoveFilesTask(ComnFileOperateActivity activity, List<DocumentInfo> sourceFiles, String directory){
            this.activityRef = new WeakReference<>(activity);
            this.sourceFiles = sourceFiles;
            this.destDir = new File(directory);
            this.conflictLock = new ConditionVariable();
            this.resultMap = new HashMap<>();
        }
        /** Counts the clashing file as skipped and lets the waiting worker go on. */
        private void skipConflict() {
            skippedCount++;
            targetFile = null;
            conflictLock.open();
        }

        @Override
        protected HashMap<String,String> doInBackground(Void... params) {
            // A missing destination or an empty list returns an empty map, so showMoveResult
            // reports zero moved.
            if(!destDir.exists()){
                return resultMap;
            }
            if(sourceFiles == null || sourceFiles.size() == 0){
                return resultMap;
            }

            // Entries are taken from the front of the list until it is empty, so the list passed
            // in is empty once the loop finishes.
            while(sourceFiles.size() > 0){
                DocumentInfo info = sourceFiles.remove(0);
                final File source = new File(info.path);
                if (source.exists()) {
                    // A source already in the destination folder under the same name maps to
                    // itself and is not counted as skipped.
                    if(source.getAbsolutePath().equals(new File(destDir,source.getName()).getAbsolutePath())){
                        resultMap.put(source.getAbsolutePath(),source.getAbsolutePath());
                        continue;
                    }
                    boolean isEncryptedName = EncryptFileManager.getInstance().isEncryptedName(source.getName());
                    // The clash check uses the plain name, so an encrypted source is compared with
                    // what the destination would hold after decryption.
                    final String  decryptedName = isEncryptedName ? EncryptFileManager.getInstance().getDecryptedName(source.getName()) : source.getName();
                    final File dest = new File(destDir, decryptedName);
                    targetFile = dest;
                    if(dest.exists()){
                        // With no activity there is no dialog to show, so the clash is skipped at
                        // once rather than leaving the worker blocked for good.
                        if(activityRef.get() != null){
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ComnFileOperateActivity activity = activityRef.get();
                                    // A closing activity cannot show the dialog, so the clash is
                                    // skipped to release the waiting worker.
                                    if(activity == null || activity.isFinishing()){
                                        skipConflict();
                                        return;
                                    }
                                    activity.getConflictDialog().show(source,R.string.move,
                                            dest,new ConflictDialog.ConflictListener() {

                                        @Override
                                        public void onSkip() {
                                            skipConflict();
                                        }

                                        @Override
                                        public void onRename() {
                                            // Rename keeps both files by moving to a unique path
                                            // that FileHelper picks inside destDir.
                                            targetFile = new File(FileHelper.getUniqueFilePath(destDir,dest.getName()));
                                            conflictLock.open();
                                        }

                                        @Override
                                        public void onOverwrite() {
                                            conflictLock.open();
                                        }
                                    });
                                }
                            });
                        }else{
                            skipConflict();
                        }
                        // Waits for a listener or skipConflict to open the lock, then closes it
                        // again so the next clash blocks too.
                        conflictLock.block();
                        conflictLock.close();
                    }
                    //when file is encrypted,need converse name before move
                    if(isEncryptedName && targetFile != null){
                        // Restores the encrypted form of the chosen name, for example after a
                        // rename picked a new unique plain name.
                        targetFile = new File(targetFile.getParent(), EncryptFileManager.getInstance().toEncryptedName(targetFile.getName()));
                    }
                    if(targetFile != null){
                        // Copied into a final local because the auth callback can run after the
                        // loop has already changed targetFile for a later file.
                        final File chosenTarget = targetFile;
                        if (source.isDirectory()) {
                            //update encryptMap
                            EncryptFileManager.getInstance().replaceFilePathPrefix(source.getAbsolutePath(),targetFile.getAbsolutePath());
                            int SDPermissionLevel = SdCardFileUtils.checkSdCardAccess(targetFile.getParentFile(), appContext);
                            // Level 2 means the destination needs SD card authorization first, so
                            // the transfer runs only in the callback after the user grants it;
                            // levels 0 and 1 transfer right away.
                            if (SDPermissionLevel == 2) {
                                Intent authIntent = new Intent(appContext, SDCardAuthActivity.class);
                                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {

                                    @Override
                                    public void onAuthorized() {
                                        Log.i("auth", "onSuccess");
                                        FileOperationUtils.transferFile(source, chosenTarget, appContext, true);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                };
                                appContext.startActivity(authIntent);
                            }else if (SDPermissionLevel == 1 || SDPermissionLevel == 0){
                                FileOperationUtils.transferFile(source, targetFile, appContext, true);
                            }
                        } else {
                            // A plain file updates the encrypt map only when its own name is
                            // encrypted.
                            if(EncryptFileManager.getInstance().isEncryptedName(source.getName())){
                                EncryptFileManager.getInstance().replaceFilePathPrefix(source.getAbsolutePath(),targetFile.getAbsolutePath());
                            }
                            int SDPermissionLevel = SdCardFileUtils.checkSdCardAccess(targetFile.getParentFile(), appContext);
                            if (SDPermissionLevel == 2) {
                                Intent authIntent = new Intent(appContext, SDCardAuthActivity.class);
                                SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {

                                    @Override
                                    public void onAuthorized() {
                                        Log.i("auth", "onSuccess");

                                        FileOperationUtils.transferFile(source, chosenTarget, appContext, true);
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }
                                };
                                appContext.startActivity(authIntent);
                            }else if (SDPermissionLevel == 1 || SDPermissionLevel == 0) {
                                FileOperationUtils.transferFile(source, targetFile, appContext, true);
                            }
                        }
                        // The new path is recorded and written back into the DocumentInfo whether
                        // the transfer ran now or waits on SD card authorization.
                        resultMap.put(source.getAbsolutePath(),targetFile.getAbsolutePath());
                        FileHelper.updatePath(info, targetFile.getAbsolutePath());
                    }
                }else{
                    // A source that no longer exists is counted as skipped.
                    skippedCount++;
                }
            }
            return resultMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading view before the worker starts, which also makes the back key and
            // create-folder show the busy toast.
            if (activityRef.get() != null) {
                activityRef.get().refreshList();
            }
        }

        @Override
        protected void onPostExecute(HashMap<String,String> resultMap) {
            // When the activity is gone the result is dropped with no toast and no event.
            if (activityRef.get() != null) {
                activityRef.get().showMoveResult(resultMap,skippedCount);
            }
        }
    }

    /**
     *  移动结果回调
     */
    private void showMoveResult(HashMap<String,String> resultMap,int skippedCount) {
        // The move event is posted only when at least one path was recorded, so other screens can
        // update their paths.
        if(resultMap.size() > 0){
            org.greenrobot.eventbus.EventBus.getDefault().post(new FileMoveEvent(resultMap));
        }
        hideLoading();
        finish();
        // The message uses the number of recorded paths, with the skipped count added only when it
        // is above zero.
        String resultStr = String.format(getString(R.string.move_file_result_success), resultMap.size()) +
                (skippedCount > 0 ? String.format(getString(R.string.move_file_result_cancel),skippedCount):"");
        ToastUtils.showShort(resultStr);
    }


    /**
     * Same as startWithKeepSource with keepSource set to false.
     */
    public static void start(List<DocumentInfo> sourceFiles, String operation){
        startWithKeepSource(sourceFiles,operation,false);
    }

    /**
     * start Activity from static method
     */
    public static void startWithKeepSource(List<DocumentInfo> sourceFiles, String operation, boolean keepSource){
        // The values live in static fields because they are set before the activity exists; the
        // intent itself carries no extras.
        ComnFileOperateActivity.pendingFiles = sourceFiles;
        ComnFileOperateActivity.operation = operation;
        ComnFileOperateActivity.keepSource = keepSource;
        ActivityUtils.startActivity(ComnFileOperateActivity.class);
    }

    private void loadRoots(){
        final List<RootInfo> roots = new ArrayList<>();
        AppSettings settings = DApp.getAppSettings();
        // Removable storage roots are offered only when the archive path lies on removable storage
        // and that storage can be written; in every other case the normal roots are used.
        if (unzipPath != null && unzipPath.contains(FileHelper.getRemovableStoragePath(appContext,true))){
            if (FileHelper.hasWritableRemovableStorage(appContext)) {
                roots.addAll(settings.getRemovableRoots());
            } else {
                roots.addAll(settings.getRoots());
            }
        } else {
            roots.addAll(settings.getRoots());
        }
        // Look mode and an empty root list hide the right button, which creates folders.
        if(lookPath != null){
            titleBar.setRightVisiable(false);
        }else{
            titleBar.setRightVisiable(roots.size() == 0 ? false : true);
        }
        pathView.setRoots(roots, lookPath, new PathItemView.PathChangeListener() {
            @Override
            public void onPathChanged(String path) {
                // A null path from the path view means the folder cannot be shown, so only a toast
                // appears.
                if (path == null){
                    ToastUtils.showShort(R.string.file_not_exist);
                    return;
                }
                final File dir = new File(path);
                if (dir.exists()){
                    // Example: tapping folder A then folder B gives generations 1 and 2; if A's
                    // listing finishes last, 1 no longer equals 2 and it is dropped.
                    final int generation = ++listingGeneration;
                    //list the directory off the ui thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<File> optimizedRoots;
                            // listFiles returns null on an I/O error or when the path is not a
                            // folder, so that case and an empty folder both give an empty list.
                            File[] files = dir.listFiles(visibleFileFilter);
                            if(files != null && files.length > 0){
                                optimizedRoots = Arrays.asList(files);
                            }else{
                                optimizedRoots = new ArrayList<>();
                            }
                            FileHelper.sortFilesByName(optimizedRoots);
                            final List<File> copyOptimizedRoots = optimizedRoots;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread, the same thread that bumps the
                                    // counter, so the check and setItems cannot interleave with a
                                    // newer request.
                                    if (generation == listingGeneration) {
                                        fileAdapter.setItems(copyOptimizedRoots);
                                    }
                                }
                            });
                        }
                    }).start();
                }else{
                    ToastUtils.showShort(R.string.file_not_exist);
                }
            }
        });
    }

    private void createDirectory(){
        // Creating a folder during a move or extraction is refused with the busy message.
        if(isProgressBarShown()){
            showBusyToast();
        }else {
            if (createDirDialog == null) {
                createDirDialog = new PermissionDialog(this);
            }
            createDirDialog.showInputDialog(new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onConfirm() {
                    String path = pathView.getPath();
                    if (path == null) {
                        ToastUtils.showShort(R.string.create_dir_failed);
                        createDirDialog.dismiss();
                        return;
                    }

                    String dirName = createDirDialog.getEditText().getText().toString().trim();

                    // An invalid name leaves the dialog open so the user can correct it.
                    if (FileHelper.isValidNewName(path, dirName)) {
                        File dir = new File(path, dirName);
                        if (dir.mkdirs()) {
                            // The new folder is added and the adapter list re-sorted in place so
                            // it lands in name order without listing the folder again.
                            fileAdapter.addItem(dir);
                            ToastUtils.showShort(String.format(getString(R.string.create_dir), dirName));
                            FileHelper.sortFilesByName(fileAdapter.getItems());
                            createDirDialog.getEditText().setText("");
                        } else {
                            ToastUtils.showShort(R.string.create_dir_failed);
                        }
                        createDirDialog.dismiss();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private boolean isAtLookPath(){
        // True only when the current path is the look path, so back leaves the screen there
        // instead of going up.
        return lookPath != null && lookPath.equals(pathView.getPath());
    }

    /**
     * Returns true when back was handled here, either by the busy toast or by going up one folder;
     * false tells the caller to finish.
     */
    private boolean handleBack(){
        if(isProgressBarShown()){
            showBusyToast();
            return true;
        }else{
            return pathView.popPath();
        }
    }

    private void showBusyToast() {
        // Download has no busy message, so nothing is shown for it.
        if("file_operate_move".equals(operation)){
            ToastUtils.showShort(R.string.moving_file);
        }else if("file_operate_uncompress".equals(operation)){
            ToastUtils.showShort(R.string.unziping_file);
        }
    }

    private ConflictDialog getConflictDialog() {
        // Created on first use and reused for each later clash.
        if(conflictDialog == null){
            conflictDialog = new ConflictDialog(this);
        }
        return conflictDialog;
    }

    private void refreshList() {
        showLoading();
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        // The static context must be set before loadRoots below, which passes it to FileHelper.
        appContext = this;
        visibleFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden entries, whose names start with a dot, are left out of listings and of
                // FileDelegate.
                return file.exists() && !file.getName().startsWith(".");
            }
        };
        lookPath = getIntent().getStringExtra("look_file_path");
        unzipPath = getIntent().getStringExtra("unzip_file_path");

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAtLookPath()) {
                    finish();
                } else {
                    if (!handleBack()) {
                        finish();
                    }
                }
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDirectory();
            }
        });

        dividerView = findViewById(R.id.view_divider);
        pathView = (PathItemView)findViewById(R.id.piv_path);
        fileList = (RecyclerView)findViewById(R.id.rv_file);
        operateHereButton = (TextView)findViewById(R.id.tv_operate_here);

        //this activity used to look files,don't operate file and create dir
        if(lookPath != null){
            // Example: "/sdcard/Docs/report" gives the title "report".
            titleBar.setTitle(lookPath.substring(lookPath.lastIndexOf("/")+1,lookPath.length()));
            dividerView.setVisibility(View.GONE);
            pathView.setVisibility(View.GONE);
            operateHereButton.setVisibility(View.GONE);
        }
        // The operation title replaces the look-path title when both apply.
        if("file_operate_move".equals(operation)){//move
            titleBar.setTitle(getString(R.string.move_file_to));
            operateHereButton.setText(R.string.move_to_here);
        }else if("file_operate_uncompress".equals(operation)){//zip
            titleBar.setTitle(String.format(getString(R.string.uncompress_to), ""));
            operateHereButton.setText(R.string.uncompress_to_here);
        }else if("file_operate_download".equals(operation)){//download
            titleBar.setTitle(String.format(getString(R.string.download_to), ""));
        }
        operateHereButton.setOnClickListener(this);

        fileList.setHasFixedSize(true);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(ComnFileOperateActivity.this,
                        DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().
                getDrawable(R.drawable.shape_devider_file_list));
        fileList.addItemDecoration(dividerItemDecoration);
        fileList.setAdapter(fileAdapter = new ComnAdapter<File>(this)
                .addCell(new FileDelegate(visibleFileFilter))
                .setListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                        File file = fileAdapter.getItems().get(position);
                        if (file.isDirectory()){
                            // Going into a folder is done by pushing its name, which makes the
                            // path view report the new path and start a listing.
                            pathView.pushPath(file.getName());
                        }else{
                            // Files open only in look mode and at most once per 1000 ms; in pick
                            // mode tapping a file does nothing.
                            if(lookPath != null && (System.currentTimeMillis() - lastClickTime) >= 1000){
                                lastClickTime = System.currentTimeMillis();
                                // A non-empty archive path opens the file through the menu
                                // variant.
                                if(!TextUtils.isEmpty(unzipPath)){
                                    FileHelper.openFileWithMenu(ComnFileOperateActivity.this,file,true);
                                }else{
                                    FileHelper.openFile(ComnFileOperateActivity.this, file);
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                        return false;
                    }
                })
        );

        loadRoots();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_operate_here:
                // Disabled at once so repeated taps cannot start a second task. It is re-enabled
                // only when no operation starts, because the screen closes when the move ends.
                operateHereButton.setEnabled(false);
                if (!(pendingFiles != null && pendingFiles.size() > 0
                        && pathView.getPath() != null)){
                    finish();
                    break;
                }

                // Access is checked for the destination and only for the first pending file, which
                // stands for all sources.
                int destSDStatus = SdCardFileUtils.checkSdCardAccess(new File(pathView.getPath()),appContext);
                int srcSDStatus = SdCardFileUtils.checkSdCardAccess(new File(pendingFiles.get(0).path),appContext);
                //either side needs sd card authorization first
                if (destSDStatus == 2 || srcSDStatus == 2) {
                    Intent authIntent = new Intent(appContext, SDCardAuthActivity.class);
                    SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {

                        @Override
                        public void onAuthorized() {
                            Log.i("auth", "onSuccess");
                            if ("file_operate_move".equals(operation)) {//move
                                new MoveFilesTask(ComnFileOperateActivity.this, pendingFiles,
                                        pathView.getPath()).execute();
                            } else if ("file_operate_uncompress".equals(operation)) {//unzip
                                // Extraction uses only the first pending file as the archive.
                                new ExtractTask(ComnFileOperateActivity.this,
                                        pendingFiles.get(0).path,
                                        pathView.getPath(), true).execute();
                            } else if ("file_operate_download".equals(operation)) {//download

                            }
                        }

                        @Override
                        public void onCancelled() {
                            operateHereButton.setEnabled(true);
                        }
                    };
                    appContext.startActivity(authIntent);
                } else if ((destSDStatus == 1 || destSDStatus == 0) && (srcSDStatus == 1 || srcSDStatus == 0)) {
                    if ("file_operate_move".equals(operation)) {//move
                        new MoveFilesTask(ComnFileOperateActivity.this, pendingFiles,
                                pathView.getPath()).execute();
                    } else if ("file_operate_uncompress".equals(operation)) {//unzip
                        new ExtractTask(ComnFileOperateActivity.this,
                                pendingFiles.get(0).path,
                                pathView.getPath(), true).execute();
                    } else if ("file_operate_download".equals(operation)) {//download

                    }
                } else {
                    operateHereButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handed-over list and operation so a later start does not reuse them.
        pendingFiles = null;
        operation = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At the look path back finishes at once; elsewhere it goes up one folder or, when
            // handleBack returns false, falls through to the default back handling.
            if(isAtLookPath()){
                finish();
            }else{
                if (handleBack()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
