/*
 * Publishes the phone's shared storage, and a removable card when one is found, as document roots,
 * and turns document ids back into files. queryRoots writes one row per volume through addRoot.
 * queryDocument, queryChildDocuments and openDocument resolve ids through fileForDocId. It picks
 * the root folder from the text before the first colon, refuses any path that resolves outside
 * that folder, and requires the file to exist. includeFile turns each resolved file into one
 * document row, and child ids are built by appending names to the parent id.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The shared-storage volumes as document roots (authority
 * com.ralrilor.app.filemanager.externalstorage.documents): "primary" is the phone's storage,
 * "secondary..." a removable card; "download" is the Download folder of the phone's storage.
 * A document id is "root id:path below the root" (e.g. "primary:DCIM/a.jpg").
 */
public class ExternalStorageProvider extends StorageProvider {
    /**
     * Root ids are also the text before the colon in document ids. A card's id is "secondary"
     * followed by the card folder's name, so fileForDocId matches it by prefix. Ids starting with
     * "download" resolve even though queryRoots lists no such root.
     */
    private static final String ROOT_PRIMARY = "primary";
    private static final String ROOT_SECONDARY = "secondary";
    private static final String ROOT_DOWNLOAD = "download";

    private static final String[] ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_CAPACITY_BYTES, "path"
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // A caller's projection replaces ROOT_PROJECTION; MatrixCursor row builders skip any named
        // column the cursor lacks, so addRoot can add all eight values regardless.
        MatrixCursor result = new MatrixCursor(projection != null ? projection : ROOT_PROJECTION);
        addRoot(result, ROOT_PRIMARY, Environment.getExternalStorageDirectory(),
                getContext().getString(R.string.internal_memory), R.drawable.ic_root_phone);
        String sdPath = FileHelper.getRemovableStoragePath(getContext(), true);
        // The card root is listed only when a non-empty path comes back and that folder exists;
        // for a card folder named ABCD-1234 the root id is "secondaryABCD-1234".
        if (!TextUtils.isEmpty(sdPath) && new File(sdPath).exists()) {
            File sd = new File(sdPath);
            addRoot(result, ROOT_SECONDARY + sd.getName(), sd, getContext().getString(R.string.sd_card),
                    R.drawable.ic_root_sdcard);
        }
        return result;
    }

    /**
     * The root's document id is the root id plus a bare colon, which fileForDocId reads as an
     * empty path and resolves to the root folder itself; free and total bytes are read at each
     * query.
     */
    private void addRoot(MatrixCursor result, String rootId, File dir, String title, int icon) {
        result.newRow()
                .add(Root.COLUMN_ROOT_ID, rootId)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_ICON, icon)
                .add(Root.COLUMN_TITLE, title)
                .add(Root.COLUMN_DOCUMENT_ID, rootId + ":")
                .add(Root.COLUMN_AVAILABLE_BYTES, dir.getFreeSpace())
                .add(Root.COLUMN_CAPACITY_BYTES, dir.getTotalSpace())
                .add("path", dir.getAbsolutePath());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = newDocumentCursor(projection);
        includeFile(result, documentId, fileForDocId(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor result = newDocumentCursor(projection);
        File parent = fileForDocId(parentDocumentId);
        // listFiles gives null for a non-directory or a read failure, which yields an empty
        // cursor; sortOrder is not applied, so rows follow listFiles order.
        File[] children = parent.listFiles();
        if (children != null) {
            // Root ids already end in a colon, so a child of "primary:" becomes "primary:DCIM",
            // while a child of "primary:DCIM" becomes "primary:DCIM/a.jpg".
            String prefix = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
            for (File child : children) {
                if (!FileHelper.hasHiddenSegment(child.getName())) {
                    includeFile(result, prefix + child.getName(), child);
                }
            }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForDocId(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private File fileForDocId(String documentId) throws FileNotFoundException {
        // Splitting at the first colon lets the path below the root contain further colons.
        int split = documentId.indexOf(':');
        if (split < 0) {
            throw new FileNotFoundException("Bad document id " + documentId);
        }
        String rootId = documentId.substring(0, split);
        String below = documentId.substring(split + 1);
        File root;
        if (ROOT_PRIMARY.equals(rootId)) {
            root = Environment.getExternalStorageDirectory();
        } else if (ROOT_DOWNLOAD.equals(rootId)) {
            root = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        } else if (rootId.startsWith(ROOT_SECONDARY)) {
            // Every id starting with "secondary" maps to the one current removable path, whatever
            // name follows the prefix.
            root = new File(FileHelper.getRemovableStoragePath(getContext(), true));
        } else {
            throw new FileNotFoundException("No root for " + documentId);
        }
        File file = below.isEmpty() ? root : new File(root, below);
        try {
            // Canonical paths resolve ".." and symbolic links, so "primary:../x" canonicalizes to
            // a sibling of the storage folder and is refused; adding the separator keeps a root of
            // /storage/emulated/0 from admitting /storage/emulated/0abc.
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                throw new FileNotFoundException("Bad document id " + documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Bad document id " + documentId);
        }
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private void includeFile(MatrixCursor result, String documentId, File file) {
        // Every row claims delete and write support and directories also claim create; directories
        // report size 0 since File.length has no defined value for them.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        }
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, FileUtils.getTypeForFile(file))
                .add("path", file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.isDirectory() ? 0 : file.length());
    }
}
