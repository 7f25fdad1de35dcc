/*
 * Exposes every compressed archive that MediaStore knows of as one flat list under a single root
 * whose id is "compress". queryRoots scans MediaStore only to put the match count in the root
 * summary. queryChildDocuments runs the same scan and adds a row per file, with an id made of the
 * parent id, ':' and the absolute path. queryDocument splits an id at its first ':' to tell a file
 * row from the root directory row. openDocument and deleteDocument turn the id into a URI with the
 * inherited documentIdToUri and pass it to the ContentResolver with the caller's Binder identity
 * cleared.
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
import android.webkit.MimeTypeMap;

import com.google.common.collect.Lists;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 压缩包显示
 */
@SuppressLint("DefaultLocale")
public class CompressProvider extends StorageProvider {

    /**
     * Default root columns, used when queryRoots gets a null projection; queryRoots fills each of
     * them for its single row.
     */
    private static final String[] rootProjection = new String[]{
            "root_id", "flags",
            "icon", "title",
            "document_id", "summary"
    };

    /**
     * Columns used for document cursors when the caller passes a null projection. queryDocument
     * fills only document_id and mime_type for a directory id.
     */
    private static final String[] documentProjection = new String[]{
            "document_id", "mime_type",
            "path", "_display_name",
            "last_modified", "flags",
            "_size", "summary"
    };

    //获取文件Mime
    private static String getMimeType(File file) {
        String mimeType;
        // A directory gets the directory MIME type whatever its name or extension.
        if (file.isDirectory()) {
            mimeType = "vnd.android.document/directory";
        } else {
            // The extension is lower-cased before lookup, so "A.ZIP" and "a.zip" map alike. A name
            // with no extension gets application/octet-stream, and so does an extension
            // MimeTypeMap does not know.
            String extension = getExtension(file.getName()).toLowerCase();
            mimeType = !TextUtils.isEmpty(extension) ?
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "application/octet-stream";
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }
        return mimeType;
    }

    /**
     * 指定观察者的uri 当该uri发生变化时 会通知所有观察此uri的观察者应用数据发生变化 观察者需要刷新数据
     */
    private void watchUri(MatrixCursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    /**
     * 添加目录行
     *
     * @param cursor     游标
     * @param documentId 根目录Id
     */
    private void includeDirectory(MatrixCursor cursor, String documentId) {
        MatrixCursor.RowBuilder row = cursor.newRow();//获取游标的行构建器
        row.add("document_id", documentId);//target根目录id
        row.add("mime_type", "vnd.android.document/directory");//类型
    }

    /**
     * 添加文件行
     *
     * @param cursor     游标
     * @param documentId 父目录id
     * @param path       文件path
     */
    private void includeFile(MatrixCursor cursor, String documentId, String path) {
        File file = new File(path);
        // A path that no longer exists adds no row, so a stale id gives queryDocument an empty
        // cursor and the child list can be shorter than the scan.
        if (!file.exists()) {
            return;
        }
        final MatrixCursor.RowBuilder row = cursor.newRow();
        // For example, parent "compress" and path "/sdcard/a.zip" give "compress:/sdcard/a.zip".
        // queryDocument splits at the first ':', so colons later in the path survive, but the
        // parent id must not contain one.
        row.add("document_id", documentId + ":" + path);//父目录id + 文件路径
        row.add("_display_name", file.getName());
        row.add("_size", file.length());
        row.add("mime_type", getMimeType(file));
        row.add("path", path);
        row.add("last_modified", file.lastModified());
    }

    /**
     * 获取文件扩展名
     */
    public static String getExtension(String uri) {

        if (TextUtils.isEmpty(uri)) {
            return "";
        }
        // Strip the fragment and query parts
        int fragment = uri.lastIndexOf('#');
        // The test is > 0, so a '#' or '?' at index 0 is left in place; "a.zip?x=1#f" is cut to
        // "a.zip" before the extension is read.
        if (fragment > 0) {
            uri = uri.substring(0, fragment);
        }

        int query = uri.lastIndexOf('?');
        if (query > 0) {
            uri = uri.substring(0, query);
        }

        // Only the last path segment is searched for a dot, so "/dir.v2/file" gives "" rather than
        // "v2/file".
        int filenamePos = uri.lastIndexOf('/');
        String filename = filenamePos >= 0 ? uri.substring(filenamePos + 1) : uri;
        if (filename.isEmpty()) {
            return "";
        }

        int dotPos = filename.lastIndexOf('.');
        // ".zip" gives "zip" because a dot at index 0 counts, and "a." gives "".
        if (0 <= dotPos) {
            return filename.substring(dotPos + 1);
        } else {
            return "";
        }
    }

    /**
     * 获取压缩文件列表
     *
     * @return 压缩文件列表
     */
    private ArrayList<String> listCompressedFiles() {
        ArrayList<String> results = Lists.newArrayList();

        // Each entry is compared exactly, and case-sensitively, with the text after the last '.'
        // of the path; "x.tar.gz" matches through "gz", while "A.ZIP" matches nothing.
        String[] types = new String[]{"zip", "jar", "war", "gz", "bzip2", "xz", "lzma",
                "pack200", "snappy-raw", "snappy-framed", "z", "lz4-block", "lz4-framed", "zstd", "deflate64", "deflate"};
        String[] columns = new String[]{MediaStore.Files.FileColumns.DATA};
        // No selection is passed, so every external MediaStore file row comes back and all
        // filtering happens in this loop.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    String type = extensionOf(path);
                    if (!TextUtils.isEmpty(type) && matchesExtension(type, types)) {
                        File file = new File(path);
                        // Keeps only existing regular files for which FileHelper.hasHiddenSegment
                        // returns false.
                        if (file.isFile() && file.exists() && !FileHelper.hasHiddenSegment(path)) {
                            results.add(path);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed whether or not any row matched; a null cursor just gives an empty list.
            cursor.close();
        }

        return results;
    }

    private static String[] rootProjectionOrDefault(String[] projection) {
        return projection == null ? rootProjection : projection;
    }

    /**
     * Returns true only when the extension equals one entry exactly; an empty extension is always
     * false.
     */
    private boolean matchesExtension(String path, String[] types) {
        if (!TextUtils.isEmpty(path)) {
            for (String type : types) {
                if (path.equals(type)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static String[] documentProjectionOrDefault(String[] projection) {
        return projection == null ? documentProjection : projection;
    }

    /**
     * Unlike getExtension, this reads after the last '.' of the whole path, so "/dir.v2/file"
     * gives "v2/file", which then matches no listed type.
     */
    private String extensionOf(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (path.contains(".")) {
                return path.substring(path.lastIndexOf(".") + 1, path.length());
            } else {
                return "";
            }
        }
        return "";
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        // The whole document is returned as its own thumbnail; a length of -1 means unknown, so
        // the descriptor runs to the end of the file.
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
        // An id without ':' (such as the root id "compress") is answered with a directory row;
        // anything else is a file row built from the parts around the first ':'.
        int sep = documentId.indexOf(':');
        if (sep >= 0) {
            includeFile(cursor, documentId.substring(0, sep), documentId.substring(sep + 1));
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
        // The constructor sets a notification URI for this parent's children. The watchUri call
        // below then replaces it with the MediaStore files URI, since a cursor keeps only the last
        // URI set. sortOrder is not applied, so rows keep MediaStore's order.
        CompressChildCursor cursor = new CompressChildCursor(documentProjectionOrDefault(projection), parentDocumentId);//拿到所需参数后返回数据
        watchUri(cursor, MediaStore.Files.getContentUri("external"));//注册通知地址监听

        // The MediaStore query runs under this app's identity rather than the caller's, and the
        // finally block restores the caller's identity even if the listing throws.
        final long token = Binder.clearCallingIdentity();
        try {
            Iterator<String> iterator = listCompressedFiles().iterator();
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
        // The full scan runs only to produce the count, so the summary reads like "(3)" for three
        // archives.
        ArrayList<String> files = listCompressedFiles();
        MatrixCursor result = new MatrixCursor(rootProjectionOrDefault(projection));//所需字段
        MatrixCursor.RowBuilder row = result.newRow();//拿到行创建器
        row.add("root_id", "compress");//根目录id
        row.add("flags", 6);
        row.add("icon", R.drawable.ic_menu_zip);
        row.add("title", getContext().getString(R.string.file_uncompress));
        // The root's document id equals its root id and has no ':', which makes queryDocument
        // treat it as the directory.
        row.add("document_id", "compress");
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
        // The URI comes from the inherited documentIdToUri. The descriptor opened under this app's
        // identity is returned to the caller, who then owns it.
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
            // The number of deleted rows is not checked, so a delete that removes nothing raises
            // no error here.
            getContext().getContentResolver().delete(documentUri, null, null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Built per query of children, with a notification URI made from this provider's authority and
     * the parent id.
     */
    private class CompressChildCursor extends MatrixCursor {
        public CompressChildCursor(String[] columnNames, String documentId) {
            super(columnNames);
            Uri uri = DocumentsContract.buildChildDocumentsUri("com.ralrilor.app.filemanager.compress.documents",
                    documentId);//通过authority+目录id获取目录的uri
            setNotificationUri(CompressProvider.this.getContext().getContentResolver(), uri);//设置观察者模式
        }

        @Override
        public void close() {
            super.close();
        }
    }
}
