/*
 * Static helpers shared by the file manager's screens. They cover capacity queries for primary and
 * removable storage, file-name checks that report problems as toasts, sort orders for documents,
 * files and adapter items, and opening a file either in an in-app viewer picked by MIME type or
 * through a system chooser. Opening runs from openFile or openFileWithMenu through getMimeType, an
 * optional FileTypeDialog, then openByMimeType, with a chooser intent as the fallback. Archive
 * handling chains an UnzipTask check into the more-menu, a target-name dialog or the operate
 * screen. The one piece of mutable shared state is sortType, which sortAdapterItems writes and
 * sortAdapterByCurrentOrder reads back.
 */
package com.ralrilor.app.filemanager.common.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.PDFViewerActivity;
import com.ralrilor.app.filemanager.PhotoViewerActivity;
import com.ralrilor.app.filemanager.PlayActivity;
import com.ralrilor.app.filemanager.PlayMusicActivity;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.SimpleEditActivity;
import com.ralrilor.app.filemanager.common.crypto.cipher.StringCipher;
import com.ralrilor.app.filemanager.misc.Md5Utils;
import com.ralrilor.app.filemanager.misc.StorageUtils;
import com.ralrilor.app.filemanager.misc.StorageVolumeInfo;
import com.ralrilor.app.filemanager.misc.StorageVolumeScanner;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import android.provider.DocumentsContract;
import com.ralrilor.app.filemanager.model.FileInfo;
import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;
import com.ralrilor.app.filemanager.ui.activity.ComnFileOperateActivity;
import com.ralrilor.app.filemanager.ui.activity.DocumentActivity;
import com.ralrilor.app.filemanager.ui.activity.OperateFileActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.provider.AppsProvider;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;
import com.ralrilor.app.filemanager.ui.task.UnzipTask;
import com.ralrilor.app.filemanager.view.FileTypeDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;
import com.ralrilor.app.filemanager.view.UnzipDialog;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FileHelper {
    /**
     * Order last applied by sortAdapterItems: 0 is newest first, 1 is largest first, 2 is fileType
     * 1 before fileType 0 and then by display name. It starts at 2, and sortAdapterByCurrentOrder
     * reapplies it so a refreshed adapter keeps the last chosen order.
     */
    private static int sortType = 2;

    /**
     * Fixed version number that getPackageKey and buildSignedQuery fold into their derived
     * strings.
     */
    public static int getVersionCode() {
        return 206;
    }

    @LayoutRes
    public static int getLayoutId(@NonNull final Object object) {
        // Reads the LayoutId annotation on the object's runtime class; any class passed here must
        // carry it, or the RuntimeException below is thrown.
        final LayoutId annotation = object.getClass().getAnnotation(LayoutId.class);
        if (annotation == null) {
            throw new RuntimeException("the class (" + object.getClass() + ") missing the config with @" + LayoutId.class.getName());
        }
        return annotation.value();
    }

    /**
     * 获取存储设备总容量
     *
     * @param context
     * @param removable true 外置 false 内置
     * @return 容量大小，单位：字节
     */
    public static long getTotalSpace(Context context, boolean removable) {
        File file;
        long totalSpace = 0;
        // Removable branch: returns 0 unless hasWritableRemovableStorage finds a usable volume and
        // the reflected removable path exists. Otherwise it falls through to the final return,
        // which is also 0.
        if (removable) {
            if (hasWritableRemovableStorage(context)) {
                String path = getRemovableStoragePath(context, removable);
                file = new File(path);
                if (!file.exists()) {
                    return totalSpace;
                } else {
                    return file.getTotalSpace();
                }
            }
        } else {
            // Non-removable capacity is always read from the primary external storage directory.
            return Environment.getExternalStorageDirectory().getTotalSpace();
        }
        return totalSpace;
    }

    public static String getPackageKey(int versionCode) {
        String packageName = DApp.getInstance().getPackageName();
        // Passes the package name and the package name with the version code appended (for example
        // the suffix 206) to StringCipher.encrypt; buildSignedQuery uses the result as its key.
        return StringCipher.encrypt(packageName, packageName + versionCode);
    }

    public static String buildSignedQuery(Context context) {
        // One timestamp is captured and used both in the signed text and in the query parameter,
        // so a receiver can rebuild the exact string imsi + timestamp + versionCode and check the
        // signature.
        final long timestamp = System.currentTimeMillis();
        final String imsi = getImsi(context);
        final int versionCode = getVersionCode();
        // The signature is the MD5 hex of the bytes of the encrypted string, encrypted with the
        // package key for the same version code that is sent as vcode.
        final String signature = Md5Utils.toHexString(StringCipher.encrypt(getPackageKey(getVersionCode()), imsi + timestamp + versionCode).getBytes());
        return "?imsi=" + getImsi(context) +
                "&timestamp=" + timestamp +
                "&vcode=" + getVersionCode() +
                "&signature=" + signature;
    }

    @SuppressLint("MissingPermission")
    public static String getImsi(Context context) {
        // Returns a constant, so the imsi part of the signed query does not change between
        // devices.
        return "";
    }

    public static String getMimeType(File file) {
        // A name with no dot maps to the wildcard type, which openFileWithMenu treats as unknown
        // and resolves by asking through FileTypeDialog. Names such as "a.tar.gz" still go to
        // FileUtils.getTypeForFile.
        if (file.getName().lastIndexOf(".") < 0) {
            return "*/*";
        } else {
            return FileUtils.getTypeForFile(file);
        }
    }

    public static String getUniqueFilePath(File fileFolder, String fileName) {
        // Splits at the last dot so the counter goes before the extension. For example, "a.txt"
        // becomes "a" and ".txt", while "notes" keeps an empty extension.
        int dotIndex = fileName.lastIndexOf(".");
        String newName, newExtension;
        if (dotIndex < 0) {
            newName = fileName;
            newExtension = "";
        } else {
            newName = fileName.substring(0, dotIndex);
            newExtension = fileName.substring(dotIndex);
        }
        // Tries name(1), name(2) and so on, and returns the first absolute path that does not
        // exist. The plain name is never returned even if it is free. For example, with a(1).txt
        // present, the result is a(2).txt in fileFolder. The loop has no upper bound.
        int i = 1;
        while (true) {// 检测文件是否存在
            File e = new File(fileFolder, newName + "(" + i + ")" + newExtension);
            if (!e.exists()) {
                return e.getAbsolutePath();
            }
            i++;
        }
    }

    public static List<DocumentInfo> toDocumentInfos(List<FileInfo> fileInfos) {
        List<DocumentInfo> documentInfos = new ArrayList<>();
        // A null or empty input yields an empty list. Entries are kept only if the file is
        // writable directly or through FileOperationUtils.hasWriteAccess, and each kept entry is
        // rebuilt from its absolute path.
        if (fileInfos != null && fileInfos.size() > 0) {
            for (FileInfo fileInfo : fileInfos) {
                File file = new File(fileInfo.getFileAbsolutePath());
                if (file.canWrite() || FileOperationUtils.hasWriteAccess(file, DApp.getInstance())) {
                    documentInfos.add(new DocumentInfo(fileInfo.getFileAbsolutePath()));
                }
            }
        }
        return documentInfos;
    }

    public static void sortAdapterItems(int type, ComnAdapter<DocumentInfo> comnAdapter) {
        // A null adapter leaves both the items and sortType untouched. An unknown type value is
        // still stored in sortType but sorts nothing and does not notify.
        if (comnAdapter != null) {
            sortType = type;
            switch (type) {
                case 0:
                    // Descending by lastModified, so newer items come first. Explicit comparisons
                    // are used rather than subtraction of the long values.
                    Collections.sort(comnAdapter.getItems(), (o1, o2) -> {
                        if (o1.lastModified > o2.lastModified) {
                            return -1;
                        } else if (o1.lastModified == o2.lastModified) {
                            return 0;
                        }
                        return 1;
                    });
                    comnAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    Collections.sort(comnAdapter.getItems(), (o1, o2) -> {
                        if (o1.size > o2.size) {
                            return -1;
                        } else if (o1.size == o2.size) {
                            return 0;
                        }
                        return 1;
                    });
                    comnAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Entries with fileType 1 come before those with fileType 0. Every other pair,
                    // including equal types and values other than 0 or 1, falls back to
                    // case-sensitive String.compareTo on displayName, so "Zeta" sorts before
                    // "alpha".
                    Collections.sort(comnAdapter.getItems(), (o1, o2) -> {
                        if (o1.fileType == 1 && o2.fileType == 0) {
                            return -1;
                        } else if (o1.fileType == 0 && o2.fileType == 1) {
                            return 1;
                        } else {
                            return o1.displayName.compareTo(o2.displayName);
                        }
                    });
                    // The adapter is notified only after the sort, because Collections.sort
                    // reorders the list the adapter reads from in place.
                    comnAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    public static void sortDocuments(int type, List<DocumentInfo> allFileInfos) {
        // Applies the same three orders as sortAdapterItems to a plain list, without recording
        // sortType or notifying anyone. Other type values leave the list as it is.
        switch (type) {
            case 0:
                Collections.sort(allFileInfos, (o1, o2) -> {
                    if (o1.lastModified > o2.lastModified) {
                        return -1;
                    } else if (o1.lastModified == o2.lastModified) {
                        return 0;
                    }
                    return 1;
                });
                break;
            case 1:
                Collections.sort(allFileInfos, (o1, o2) -> {
                    if (o1.size > o2.size) {
                        return -1;
                    } else if (o1.size == o2.size) {
                        return 0;
                    }
                    return 1;
                });
                break;
            case 2:
                Collections.sort(allFileInfos, (o1, o2) -> {
                    if (o1.fileType == 1 && o2.fileType == 0) {
                        return -1;
                    } else if (o1.fileType == 0 && o2.fileType == 1) {
                        return 1;
                    } else {
                        return o1.displayName.compareTo(o2.displayName);
                    }
                });
                break;
        }
    }

    public static void launchApp(Context context, DocumentInfo doc) {
        PackageManager packageManager = context.getPackageManager();
        // The package name is taken from the document id by AppsProvider.extractPackageName. If
        // there is no launch intent the user sees a toast, and if the intent does not resolve
        // nothing happens.
        Intent intent = packageManager.getLaunchIntentForPackage(AppsProvider.extractPackageName(doc.documentId));
        if (intent != null) {
            if (StorageUtils.canResolveIntent(context, intent)) {
                context.startActivity(intent);
            }
        } else {
            ToastUtils.showShort(R.string.unable_to_open_app);
        }
    }

    public static void viewUri(Context context, String uriString) {
        // A null string does nothing. Parse or start failures are caught and printed, so callers
        // get no error signal.
        if (uriString != null) {
            try {
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // setFlags replaces the flags set so far, so after this line the intent carries
                // only the two URI grant flags.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setData(uri);
                if (StorageUtils.canResolveIntent(context, intent)) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static long getFreeSpace(Context context, boolean removable) {
        File file;
        // Mirrors getTotalSpace: 0 when no usable removable volume is found or its path does not
        // exist, and the primary external storage otherwise.
        if (removable) {
            if (hasWritableRemovableStorage(context)) {
                String path = getRemovableStoragePath(context, removable);
                file = new File(path);
                if (!file.exists()) {
                    return 0;
                } else {
                    return file.getFreeSpace();
                }
            }
        } else {
            return Environment.getExternalStorageDirectory().getFreeSpace();
        }
        return 0;
    }

    public static void closeCursor(@Nullable Cursor cursor) {
        // Closing is skipped for null or already-closed cursors, and any exception from close is
        // printed rather than thrown, so callers can use this in finally blocks.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openFile(final FragmentActivity activity, final File file) {
        // Opening with the menu shown means openByMimeType is tried first and the system chooser
        // is used as a fallback.
        openFileWithMenu(activity, file, false);
    }

    public static void openFileWithMenu(final FragmentActivity activity, final File file, boolean isHideMenu) {
        final String mimeType = getMimeType(file);

        // The wildcard type from getMimeType means no extension, so the type comes from
        // FileTypeDialog. Its callback follows the same branch as a known type.
        if (mimeType.equals("*/*")) {
            new FileTypeDialog(activity, new FileTypeDialog.OnFileTypeListener() {
                @Override
                public void onFileTypeSelected(String chooserType) {
                    // With isHideMenu only openByMimeType is tried and its result is ignored. A
                    // type that no in-app viewer matches therefore opens nothing on this path.
                    if (isHideMenu) {
                        FileHelper.openByMimeType(activity, file, chooserType, true);
                    } else {
                        openFileWithChooser(activity, file, chooserType);
                    }
                }
            });
        } else {
            if (isHideMenu) {
                FileHelper.openByMimeType(activity, file, mimeType, true);
            } else {
                openFileWithChooser(activity, file, mimeType);
            }
        }
    }

    public static void focusAndShowKeyboard(EditText query) {
        query.setFocusable(true);
        query.setFocusableInTouchMode(true);
        query.requestFocus();
        // The keyboard request is posted 300 ms later instead of being made right away, so it runs
        // after the focus request above has been processed.
        query.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) query.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(query, 0);
            }
        }, 300);
    }

    public static void showOpenOptions(final DocumentActivity activity,
                                       final DocumentInfo doc, final boolean confirm) {
        if (confirm) {
            // Both branches first run UnzipTask's check. STATE_NOT_FOUND always leads to the
            // more-menu in confirm mode. The branches differ only in what any other status does.
            new UnzipTask(activity, doc, new UnzipTask.UnzipCheckCallback() {
                @Override
                public void onUnzipChecked(int status, String targetPath) {
                    if (status == UnzipTask.STATE_NOT_FOUND) {
                        performDocumentAction(activity, doc, true, targetPath);
                    } else {
                        // In confirm mode, any other status still goes through the more-menu, but
                        // in non-confirm mode, whose action opens the extracted target.
                        performDocumentAction(activity, doc, false, targetPath);
                    }
                }
            }).execute();
        } else {
            new UnzipTask(activity, doc, new UnzipTask.UnzipCheckCallback() {
                @Override
                public void onUnzipChecked(int status, String targetPath) {
                    if (status == UnzipTask.STATE_NOT_FOUND) {
                        performDocumentAction(activity, doc, true, targetPath);
                    } else {
                        // In non-confirm mode, any other status skips the menu and goes straight
                        // to the operate screen for targetPath.
                        openFileOperate(activity, doc, targetPath);
                    }
                }
            }).execute();
        }
    }

    public static void openFileOperate(final SelectActivity activity,
                                       final DocumentInfo doc, final String targetPath) {
        // An empty targetPath does nothing. Otherwise an ExtractTask for the archive starts, and
        // then the target folder is checked.
        if (!TextUtils.isEmpty(targetPath)) {
            ExtractTask extractTask = new ExtractTask(activity, doc.path,
                    true);
            extractTask.execute();
            final File root = new File(targetPath);
            // The existence check runs right after execute() returns, so it sees the folder as it
            // is at that moment. The path goes under both extras read by ComnFileOperateActivity.
            if (!root.exists()) {
                ToastUtils.showShort(R.string.file_not_exist);
            } else {
                Intent intent = new Intent(activity, ComnFileOperateActivity.class);
                intent.putExtra("look_file_path", targetPath);
                intent.putExtra("unzip_file_path", targetPath);
                activity.startActivity(intent);
            }
        }
    }



    private static void performDocumentAction(DocumentActivity activity,
                                              final DocumentInfo doc, final boolean confirm,
                                              final String targetPath) {
        // Binds the document to the activity's more-menu. confirm is passed both as the menu mode
        // and as the switch that decides what the action does.
        activity.getMoreMenu()
                .bindFileWithMode(doc, new PropertyDialog.OnPropertyActionListener() {
                    @Override
                    public void onAction() {
                        // In confirm mode the action wraps this single document in a list for the
                        // target-name dialog. Otherwise it opens the operate screen for
                        // targetPath.
                        if (confirm) {
                            List<DocumentInfo> docs = new ArrayList<>();
                            docs.add(doc);
                            showTargetNameDialog(activity, docs);
                        } else {
                            openFileOperate(activity, doc, targetPath);
                        }
                    }
                }, confirm);
    }

    public static void showTargetNameDialog(final SelectActivity activity, final List<DocumentInfo> docs) {
        // Only the first document's path is used as the archive, so docs must hold at least one
        // item. An empty list throws IndexOutOfBoundsException here.
        final String path = docs.get(0).path;
        final UnzipDialog unzipDialog = new UnzipDialog(activity);
        File zipFile = new File(path);
        unzipDialog.show(zipFile, new UnzipDialog.UnzipListener() {
            @Override
            public void onFolderSelected(final String folderName) {
                unzipDialog.dismiss();
                // A non-empty folder name extracts the archive into that folder. An empty name
                // hands the whole list to OperateFileActivity with mode 4. Cancelling does nothing
                // from this code.
                if (!TextUtils.isEmpty(folderName)) { // unzipTo
                    ExtractTask extractTask = new ExtractTask(
                            activity, path, folderName, false);
                    extractTask.execute();
                } else {
                    OperateFileActivity.start(docs, 4);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public static void sortAdapterByCurrentOrder(ComnAdapter comnAdapter) {
        // Reapplies the order last chosen through sortAdapterItems, which starts as 2 before any
        // choice is made.
        sortAdapterItems(sortType, comnAdapter);
    }

    public static boolean updatePath(DocumentInfo documentInfo, String path) {
        boolean changed = false;
        // A null path or an unchanged path returns false without touching the media store. The old
        // path is refreshed before the field is overwritten, because afterwards it can no longer
        // be read from documentInfo.
        if (path != null && !TextUtils.equals(documentInfo.path, path)) {
            FileUtils.updateMediaStore(DApp.getInstance(), documentInfo.path);
            FileUtils.updateMediaStore(DApp.getInstance(), path);
            documentInfo.path = path;
            changed = true;
        }
        return changed;
    }

    public static boolean hasHiddenSegment(String path) {
        boolean hasHidden = false;
        if (path != null) {
            // Splits on the separator and reports whether any segment begins with a dot. For
            // example, "/sdcard/.thumbs/a.jpg" gives true. The empty segment before a leading
            // slash never matches.
            String[] segments = path.split(File.separator);
            if (segments != null && segments.length > 0) {
                for (String segment : segments) {
                    if (segment.startsWith(".")) {
                        return true;
                    }
                }
            }
        }
        return hasHidden;
    }

    /**
     * 新名称合法性判断，重名时不提示
     *
     * @param parentDir 当前文件目录路径
     * @param newName   新的文件名称
     * @return true: 文件名称合法，可进行相关操作
     */
    public static boolean isNameAvailable(String parentDir, String newName) {
        // Like isValidNewName, but a name that already exists returns false without a toast. Empty
        // names and names starting with a dot still raise their toasts.
        boolean isAvailable = false;
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (newName.startsWith(".")) {
            ToastUtils.showShort(R.string.file_unlawful_beginning);
        } else {
            File newFile = new File(parentDir, newName);
            if (!newFile.exists()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * 文件名合法性判断
     *
     * @param parentDir 当前文件目录路径
     * @param newName   新的文件名称
     * @return true: 文件名称合法，可进行相关操作
     */
    public static boolean isValidNewName(String parentDir, String newName) {
        // Checks in order: empty name, leading dot, then an existing file or folder named newName
        // in parentDir. Each failure shows its own toast, and only a free, non-dot name returns
        // true.
        boolean isValid = false;
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (newName.startsWith(".")) {
            ToastUtils.showShort(R.string.file_unlawful_beginning);
        } else {
            File newFile = new File(parentDir, newName);
            if (newFile.exists()) {
                ToastUtils.showShort(R.string.dir_exist);
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    public static boolean isValidNewNameWithHidden(String parentDir, String newName, boolean isHiddenFile) {
        // Same checks as isValidNewName, except that isHiddenFile set to true lets a name starting
        // with a dot through to the existence check.
        boolean isValid = false;
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (!isHiddenFile && newName.startsWith(".")) {
            ToastUtils.showShort(R.string.file_unlawful_beginning);
        } else {
            File newFile = new File(parentDir, newName);
            if (newFile.exists()) {
                ToastUtils.showShort(R.string.dir_exist);
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * 文件名相同性判断
     *
     * @param oldName 旧的文件名称
     * @param newName 新的文件名称
     * @return 新名称合法且与旧名称不同时返回 true
     */
    public static boolean isNameDifferent(String oldName, String newName) {
        boolean flag = false;
        // Checks only the text, not the disk. After the empty and leading-dot checks, a name equal
        // to oldName shows dir_exist and returns false. oldName must be non-null once newName
        // passes the first two checks.
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.showShort(R.string.file_unable_empty);
        } else if (newName.startsWith(".")) {
            ToastUtils.showShort(R.string.file_unlawful_beginning);
        } else {
            if (oldName.equals(newName)) {
                ToastUtils.showShort(R.string.dir_exist);
            } else {
                flag = true;
            }
        }
        return flag;
    }

    public static String[] convertSizeToParts(Context context, long size) {
        // Splits the readable size into number and unit, first on a non-breaking space and then on
        // a plain space. For example, "12.3 MB" gives ["12.3", "MB"]. If neither separator occurs,
        // the array has a single element.
        String result = FileUtils.convertToHumanReadableSize(context, size);
        String[] array = result.split("\u00a0");
        if (array.length < 2) {
            array = result.split(" ");
        }
        return array;
    }

    public static long getExternalTotalSpace(Context context) {
        // Always refers to the primary external storage, never to a removable volume.
        return getTotalSpace(context, false);
    }

    public static long getExternalUsedSpace(Context context) {
        return getUsedSpace(context, false);
    }

    public static long getUsedSpace(Context context, boolean removable) {
        // Total and free are queried separately, so on a busy volume the difference may shift
        // between the two calls. With no removable storage both are 0 and the result is 0.
        return (FileHelper.getTotalSpace(context, removable) - FileHelper.getFreeSpace(context, removable));
    }

    public static String getLanguage() {
        // Language code of the app resources' current locale, for example "en", rather than the
        // system default locale.
        return DApp.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    public static void sortFilesByDate(List<File> fileList) {
        // Newest first. File.lastModified is read on each comparison, so every compare touches the
        // file system.
        Collections.sort(fileList, (o1, o2) -> {
            if (o1.lastModified() > o2.lastModified()) {
                return -1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            }
            return 1;
        });
    }

    public static void sortFilesByName(List<File> fileList) {
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file, File newFile) {
                // Directories sort before regular files, and ties fall back to case-sensitive
                // file-name order. Paths that are neither a directory nor a file, such as missing
                // ones, compare by name only.
                if (file.isDirectory() && newFile.isFile()) {
                    return -1;
                } else if (file.isFile() && newFile.isDirectory()) {
                    return 1;
                } else {
                    return file.getName().compareTo(newFile.getName());
                }
            }
        });
    }

    public static void sortDocumentsByType(List<DocumentInfo> docList) {
        // Same order as type 2 in sortDocuments: fileType 1 first, then case-sensitive display
        // name.
        Collections.sort(docList, new Comparator<DocumentInfo>() {
            @Override
            public int compare(DocumentInfo o1, DocumentInfo o2) {
                if (o1.fileType == 1 && o2.fileType == 0) {
                    return -1;
                } else if (o1.fileType == 0 && o2.fileType == 1) {
                    return 1;
                } else {
                    return o1.displayName.compareTo(o2.displayName);
                }
            }
        });
    }

    public static boolean removeDocument(List<DocumentInfo> adapterItems, DocumentInfo doc) {
        if (adapterItems != null && adapterItems.size() > 0) {
            int position = 0;
            // Compares by path with TextUtils.equals, so two null paths also count as a match.
            // Only the first match is removed, and true is returned at once. A null or empty list
            // returns false.
            while (position >= 0 && position < adapterItems.size()) {
                DocumentInfo tDoc = adapterItems.get(position);
                if (TextUtils.equals(tDoc.path, doc.path)) {
                    adapterItems.remove(tDoc);
                    return true;
                }
                position++;
            }
        }
        return false;
    }

    /**
     * 计算弹窗的显示位置，下方空间不足时显示在上方
     *
     * @param parent
     * @param contentView
     * @param context
     * @return 弹窗的 x、y 坐标
     */
    public static int[] computePopupLocation(View parent, View contentView, Context context) {
        final int[] position = new int[2];
        final int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int parentHeight = parent.getHeight();
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Passing 0 for both measure specs means UNSPECIFIED, so the popup reports its natural
        // size before any layout has happened.
        contentView.measure(0, 0);
        int popupHeight = contentView.getMeasuredHeight();
        int popupWidth = contentView.getMeasuredWidth();
        // Shows the popup above when the space below the anchor is smaller than the popup. For
        // example, with screenHeight 1920, anchor top 1700, anchor height 100 and popup height
        // 300, the space is 120, which is less than 300, so y = 1700 - 300 = 1400. In both cases x
        // right-aligns the popup with the screen edge.
        boolean showUp = (screenHeight - location[1] - parentHeight) < popupHeight;
        if (showUp) {
            position[0] = screenWidth - popupWidth;
            position[1] = location[1] - popupHeight;
        } else {
            position[0] = screenWidth - popupWidth;
            position[1] = location[1] + parentHeight;
        }
        return position;
    }

    /**
     * 获取状态动高度
     *
     * @param context
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If the resource is not
        // found the id is 0, and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getVersionName() {
        // Fixed version name, reported separately from the numeric code in getVersionCode.
        return "2.0.6";
    }


    private static void openFileWithChooser(Context context, File file, String mimeType) {
        try {
            // In-app viewers are tried first. The chooser intent is built only when openByMimeType
            // reports that no viewer matched or that no content URI was found.
            if (!tryOpenFile(context, file, mimeType)) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // From Android N, file URIs passed to other apps throw FileUriExposedException, so
                // a content URI from MediaStoreHelper is used. If the file is missing there, a
                // toast is shown and the method stops.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = MediaStoreHelper.findMediaUri(context, file);
                    if (contentUri == null) {
                        ToastUtils.showShort(R.string.file_not_exist);
                        return;
                    }
                    intent.setDataAndType(contentUri, mimeType);
                } else {
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, mimeType);
                }
                // The chooser starts only if some activity can handle the intent; otherwise a
                // toast reports that no application is available. The catch also covers failures
                // when an in-app viewer is started.
                if (StorageUtils.canResolveIntent(context, intent)) {
                    Intent chooser = Intent.createChooser(intent, context.getString(R.string.choice_application));
                    context.startActivity(chooser);
                } else {
                    ToastUtils.showShort(R.string.toast_no_application);
                }
            }
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort(R.string.open_file_failed);
        }
    }

    private static boolean tryOpenFile(Context context, File file, String mimeType) {
        // Uses the menu-visible mode; a false result tells openFileWithChooser to fall back to the
        // system chooser.
        return openByMimeType(context, file, mimeType, false);
    }

    private static boolean openByMimeType(Context context, File file, String mimeType, boolean isHideMenu) {
        boolean isOpen = true;
        Uri uri;
        Intent intent = new Intent();
        // The isHideMenu flag travels as an intent extra for the viewer activities to read.
        intent.putExtra("isHideMenu", isHideMenu);
        // Picks the same URI kind as openFileWithChooser: a media-store content URI from N onward,
        // otherwise a file URI. A missing content URI shows a toast and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = MediaStoreHelper.findMediaUri(context, file);
            if (uri != null) {
                intent.setDataAndType(uri, mimeType);
            } else {
                ToastUtils.showShort(R.string.file_not_exist);
                return false;
            }
        } else {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, mimeType);
        }
        // Matches by substring in a fixed order: image, audio, video, pdf, then text or
        // octet-stream. For example, "application/pdf" opens PDFViewerActivity, "text/plain" opens
        // SimpleEditActivity, and "application/zip" matches nothing and returns false.
        if (mimeType.contains("image")) {
            intent.setClass(context, PhotoViewerActivity.class);
            context.startActivity(intent);
        } else if (mimeType.contains("audio")) {
            intent.setClass(context, PlayMusicActivity.class);
            context.startActivity(intent);
        } else if (mimeType.contains("video")) {
            intent.setClass(context, PlayActivity.class);
            context.startActivity(intent);
        } else if (mimeType.contains("pdf")) {
            intent.setClass(context, PDFViewerActivity.class);
            context.startActivity(intent);
        } else if (mimeType.contains("text") || mimeType.contains("octet-stream")) {
            intent.setClass(context, SimpleEditActivity.class);
            context.startActivity(intent);
        } else {
            isOpen = false; // open with chooser
        }
        return isOpen;
    }

    /**
     * tips: 获取外置卡挂在路径
     */
    public static String getRemovableStoragePath(Context context, boolean removable) {
        // Uses reflection on StorageManager.getVolumeList and on StorageVolume.getPath and
        // isRemovable, and returns the path of the first removable volume. If no volume is
        // removable, or reflection throws, the exception is printed and the initial empty value is
        // returned.
        String sdPath = "";
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> volumeClass = null;
        try {
            volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object result = getVolumeList.invoke(mStorageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean isRemoveable = ((Boolean) isRemovable.invoke(storageVolumeElement)).booleanValue();
                if (isRemoveable) {
                    sdPath = path;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdPath;
    }

    public static boolean hasWritableRemovableStorage(Context context) {
        // Scans the volumes listed by StorageVolumeScanner and skips read-only ones. The first
        // volume that has a UUID and whose path does not contain the primary storage path ends the
        // scan.
        boolean hasWritableRemovableStorage = false;
        final List<StorageVolumeInfo> volumes = new StorageVolumeScanner(context).listVolumes();
        for (StorageVolumeInfo volume : volumes) {
            final String state = EnvironmentCompat.getStorageState(volume.getDirectory());
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                continue;
            }
            if (volume.getUuid() != null && !volume.getPath().contains(Environment.getExternalStorageDirectory().getPath())) {
                // For that candidate, the reflected removable path must exist and report a total
                // space above zero. Otherwise the result stays false, and no later volume is
                // examined.
                if (!getRemovableStoragePath(context, true).equals("")) {
                    File sdRoot = new File(getRemovableStoragePath(context, true));
                    if (sdRoot.exists()) {
                        hasWritableRemovableStorage = sdRoot.getTotalSpace() > 0;
                    }
                }
                break;
            }
        }
        return hasWritableRemovableStorage;
    }

    /**
     * @param email
     * @return 以及符合联系人邮箱格式的Email地址，则返回true
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            return Pattern.compile("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$")
                    .matcher(email).matches();
        }
    }

    public static long getTotalSize(List<DocumentInfo> documentInfos) {
        long totalSize = 0;
        // Null or empty lists give 0. Directories are summed recursively through the utilcode
        // library, files by length, and entries without a path by their recorded size. Any
        // exception discards the partial sum and leaves 0.
        if (isNotEmpty(documentInfos)) {
            try {
                long sum = 0;
                Iterator<DocumentInfo> iterator = documentInfos.iterator();
                while (iterator.hasNext()) {
                    DocumentInfo itemInfo = iterator.next();
                    if (itemInfo.path != null) {
                        File file = new File(itemInfo.path);
                        if (file.isDirectory()) {
                            sum += com.blankj.utilcode.util.FileUtils.getDirLength(file);
                        } else {
                            sum += file.length();
                        }
                    } else {
                        sum += itemInfo.size;
                    }
                }
                totalSize = sum;
            } catch (Exception e) {
                // 出错时返回 0
            }
        }
        return totalSize;
    }

    public static boolean isNotEmpty(List adapterItems) {
        // Accepts a raw List so it can be used with any element type.
        return adapterItems != null && !adapterItems.isEmpty();
    }

    public static boolean deleteDocument(Context context, DocumentInfo doc) {
        // Returns true on failure, not on success. A document that does not support deletion is
        // logged and reported as an error without any call. Otherwise the DocumentsContract result
        // is negated, and an exception also counts as an error.
        boolean error = true;
        final ContentResolver resolver = context.getContentResolver();
        if (!doc.isDeleteSupported()) {
            Log.w("Documents", "Skipping " + doc);
        } else {
            error = false;
            try {
                error = !DocumentsContract.deleteDocument(resolver, doc.derivedUri);
            } catch (Exception e) {
                Log.w("Documents", "Failed to delete " + doc);
                error = true;
            }
        }
        return error;
    }
}
