/*
 * Exposes text, Office, PDF and XML files that MediaStore knows of as one flat list under a single
 * root whose id is "docs". queryRoots scans MediaStore to show the match count, and
 * queryChildDocuments repeats the scan to add one row per file. A file row's id is the parent id,
 * ':' and the absolute path, and queryDocument splits an id at its first ':' to tell a file from
 * the root. openDocument and deleteDocument resolve ids through the inherited documentIdToUri and
 * call the ContentResolver with the caller's Binder identity cleared.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.collect.Lists;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class DocsProvider extends StorageProvider {

    private static final String[] rootProjection = new String[]{
            "root_id", "flags",
            "icon", "title",
            "document_id", "summary"
    };

    /**
     * Default document columns for a null projection; a directory row fills only document_id and
     * mime_type.
     */
    private static final String[] documentProjection = new String[]{
            "document_id", "mime_type",
            "path", "_display_name",
            "last_modified", "flags",
            "_size", "summary"
    };

    private static String getMimeType(File file) {
        String mimeType;
        if (file.isDirectory()) {
            mimeType = "vnd.android.document/directory";
        } else {
            // The extension is lower-cased before MimeTypeMap lookup, and a name without an
            // extension gets application/octet-stream.
            String extension = getExtension(file.getName()).toLowerCase();
            mimeType = !TextUtils.isEmpty(extension) ?
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "application/octet-stream";
        }
        return mimeType;
    }

    private void watchUri(MatrixCursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    private void includeDirectory(MatrixCursor cursor, String documentId) {
        MatrixCursor.RowBuilder row = cursor.newRow();//获取游标的行构建器
        row.add("document_id", documentId);//target根目录id
        row.add("mime_type", "vnd.android.document/directory");//类型
    }

    private void includeFile(MatrixCursor cursor, String documentId, String path) {
        File file = new File(path);
        // A missing file adds no row, so a stale id yields an empty cursor.
        if (!file.exists()) {
            return;
        }
        final MatrixCursor.RowBuilder row = cursor.newRow();
        // For example, "docs" and "/sdcard/a.pdf" give "docs:/sdcard/a.pdf"; the parent id must
        // not contain ':' for queryDocument to split it back.
        row.add("document_id", documentId + ":" + path);//父目录id + 文件路径
        row.add("_display_name", file.getName());
        row.add("_size", file.length());
        row.add("mime_type", getMimeType(file));
        row.add("path", path);
        row.add("last_modified", file.lastModified());
    }

    public static String getExtension(String uri) {

        if (TextUtils.isEmpty(uri)) {
            return "";
        }
        // Strip the fragment and query parts
        int fragment = uri.lastIndexOf('#');
        // Only a '#' or '?' after index 0 is stripped, so "a.txt#p" becomes "a.txt".
        if (fragment > 0) {
            uri = uri.substring(0, fragment);
        }

        int query = uri.lastIndexOf('?');
        if (query > 0) {
            uri = uri.substring(0, query);
        }

        int filenamePos = uri.lastIndexOf('/');
        // Only the last path segment is examined, so a dot in a directory name is ignored; ".txt"
        // gives "txt" and "a." gives "".
        String filename = filenamePos >= 0 ? uri.substring(filenamePos + 1) : uri;
        if (filename.isEmpty()) {
            return "";
        }

        int dotPos = filename.lastIndexOf('.');
        if (0 <= dotPos) {
            return filename.substring(dotPos + 1);
        } else {
            return "";
        }
    }

    /**
     * 获取文档列表
     *
     * @return 文档列表
     */
    private ArrayList<String> listDocumentFiles() {
        ArrayList<String> results = Lists.newArrayList();
        String[] columns = new String[]{MediaStore.Files.FileColumns.DATA};
        // Every external MediaStore file row is read with no selection; filtering is done here by
        // suffix.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // The suffix checks are case-sensitive, so "A.PDF" is skipped, and a null path
                    // is skipped before any check.
                    if (path != null && (path.endsWith(".txt") ||
                            path.endsWith(".doc") ||
                            path.endsWith(".pdf") ||
                            path.endsWith(".ppt") ||
                            path.endsWith(".xls") ||
                            path.endsWith(".xml") ||
                            path.endsWith(".docx")
                    )) {
                        File file = new File(path);
                        // Keeps only existing regular files for which FileHelper.hasHiddenSegment
                        // returns false.
                        if (file.isFile() && file.exists() && !FileHelper.hasHiddenSegment(path)) {
                            results.add(path);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return results;
    }

    private static String[] rootProjectionOrDefault(String[] projection) {
        return projection == null ? rootProjection : projection;
    }


    private static String[] documentProjectionOrDefault(String[] projection) {
        return projection == null ? documentProjection : projection;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        // The document itself serves as the thumbnail; length -1 means the descriptor runs to the
        // end of the file.
        final ParcelFileDescriptor pfd = this.openDocument(documentId, "r", signal);
        return new AssetFileDescriptor(pfd, 0, -1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(documentProjectionOrDefault(projection));
        watchUri(cursor, MediaStore.Files.getContentUri("external"));
        // An id with no ':' (the root "docs") gives a directory row; otherwise the text after the
        // first ':' is the file path.
        int split = documentId.indexOf(':');
        if (split >= 0) {
            includeFile(cursor, documentId.substring(0, split), documentId.substring(split + 1));
        } else {
            includeDirectory(cursor, documentId);
        }
        return cursor;
    }

    /**
     * 查询子文档
     *
     * @param parentDocumentId 父目录
     * @param projection       需要的字段
     * @param sortOrder        排序方式
     * @return MatrixCursor
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        Log.i("queryChildDocuments", "doc");
        // The constructor sets a notification URI for this parent's children, and watchUri then
        // replaces it with the MediaStore files URI. sortOrder is not used, so rows keep
        // MediaStore's order.
        DocsChildCursor cursor = new DocsChildCursor(documentProjectionOrDefault(projection), parentDocumentId);//拿到所需参数后返回数据
        watchUri(cursor, MediaStore.Files.getContentUri("external"));//注册通知地址监听

        // The scan runs under this app's identity, and the finally block restores the caller's
        // identity even if it throws.
        final long token = Binder.clearCallingIdentity();
        try {
            Iterator<String> iterator = listDocumentFiles().iterator();
            while (iterator.hasNext()) {
                includeFile(cursor, parentDocumentId, iterator.next());
            }

        } finally {
            Binder.restoreCallingIdentity(token);
        }

        return cursor;
    }

    /**
     * 查询根目录信息
     *
     * @param projection 需要得到的数据
     * @return MatrixCursor
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        // The full scan runs only to give the count, so the summary reads like "(5)".
        ArrayList<String> files = listDocumentFiles();
        MatrixCursor result = new MatrixCursor(rootProjectionOrDefault(projection));//所需字段
        MatrixCursor.RowBuilder row = result.newRow();//拿到行创建器
        row.add("root_id", "docs");//根目录id
        row.add("flags", 6);
        row.add("icon", R.drawable.ic_menu_doc);
        row.add("title", getContext().getString(R.string.storage_file));
        // The root's document id equals its root id and has no ':', which makes queryDocument
        // return a directory row for it.
        row.add("document_id", "docs");
        row.add("summary", "(" + files.size() + ")");
        return result;


    }

    /**
     * 打开文档得到文件描述符
     *
     * @param documentId 文档id
     * @param mode       模式
     * @param signal     信号
     * @return ParcelFileDescriptor
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The URI comes from the inherited documentIdToUri, and the descriptor opened under this
        // app's identity is returned to the caller.
        Uri documentUri = documentIdToUri(documentId);
        final long token = Binder.clearCallingIdentity();
        try {
            return getContext().getContentResolver().openFileDescriptor(documentUri, mode);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }


    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Uri documentUri = documentIdToUri(documentId);
        final long token = Binder.clearCallingIdentity();
        try {
            // The count of deleted rows is ignored, so deleting nothing raises no error here.
            getContext().getContentResolver().delete(documentUri, null, null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Created for each child query, with a notification URI made from this provider's authority
     * and the parent id.
     */
    private class DocsChildCursor extends MatrixCursor {
        public DocsChildCursor(String[] columnNames, String documentId) {
            super(columnNames);
            Uri uri = DocumentsContract.buildChildDocumentsUri("com.ralrilor.app.filemanager.docs.documents",
                    documentId);//通过authority+目录id获取目录的uri
            setNotificationUri(DocsProvider.this.getContext().getContentResolver(), uri);//设置观察者模式
        }

        @Override
        public void close() {
            super.close();
        }
    }
}
