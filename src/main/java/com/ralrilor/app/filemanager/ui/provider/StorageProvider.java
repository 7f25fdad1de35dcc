/*
 * Turns generic ContentProvider calls into the document hooks that subclasses implement. query
 * reads the uri path segments and picks queryRoots, queryDocument or queryChildDocuments, and
 * getType reuses query. openFile and openTypedAssetFile extract the document id and call
 * openDocument or openDocumentThumbnail, and call handles document deletion. Thumbnail and delete
 * are optional hooks that throw until overridden, and table-style insert, delete and update always
 * throw.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Base of the app's document providers (docs, compress, media, apps), in the shape of
 * DocumentsProvider: subclasses answer roots, one document, the children of a document, open,
 * thumbnail and delete, and this class routes the DocumentsContract URIs of their authority
 * (root, document/<id>, document/<id>/children) and DocumentsContract.deleteDocument to them.
 */
public abstract class StorageProvider extends ContentProvider {

    /** Columns of a document row when the caller passes no projection. */
    protected static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            "document_id", "mime_type", "path", "_display_name",
            "last_modified", "flags", "_size", "summary"
    };

    /** Columns of a root row when the caller passes no projection. */
    protected static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            "root_id", "flags", "icon", "title", "document_id", "summary"
    };

    public abstract Cursor queryRoots(String[] projection) throws FileNotFoundException;

    public abstract Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException;

    public abstract Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException;

    public abstract ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException;

    /**
     * Subclasses without thumbnails or delete keep these defaults, so the caller gets
     * UnsupportedOperationException.
     */
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal)
            throws FileNotFoundException {
        throw new UnsupportedOperationException("Thumbnails not supported");
    }

    public void deleteDocument(String documentId) throws FileNotFoundException {
        throw new UnsupportedOperationException("Delete not supported");
    }

    /**
     * A null projection selects the default columns; subclasses add values by column name, so a
     * caller's projection limits which values survive.
     */
    protected static MatrixCursor newDocumentCursor(String[] projection) {
        return new MatrixCursor(projection == null ? DEFAULT_DOCUMENT_PROJECTION : projection);
    }

    protected static MatrixCursor newRootCursor(String[] projection) {
        return new MatrixCursor(projection == null ? DEFAULT_ROOT_PROJECTION : projection);
    }

    /** Adds the row of a virtual folder, such as a category root. */
    protected static void includeFolder(MatrixCursor cursor, String documentId, String title) {
        // Only id, directory MIME type and name are filled; the cursor's other columns stay null.
        cursor.newRow().add("document_id", documentId)
                .add("mime_type", "vnd.android.document/directory")
                .add("_display_name", title);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Segments arrive decoded, so "document/image%3A12" yields the id "image:12". A path of
        // root goes to queryRoots, document/image:12 goes to queryDocument, and
        // document/images_root/children goes to queryChildDocuments. The third branch checks only
        // the last segment, and selection and selectionArgs are not passed on.
        List<String> segments = uri.getPathSegments();
        try {
            if (segments.size() == 1 && "root".equals(segments.get(0))) {
                return queryRoots(projection);
            } else if (segments.size() == 2 && "document".equals(segments.get(0))) {
                return queryDocument(segments.get(1), projection);
            } else if (segments.size() == 3 && "children".equals(segments.get(2))) {
                return queryChildDocuments(segments.get(1), projection, sortOrder);
            }
            // Other shapes throw to the caller; only a FileNotFoundException from a hook becomes a
            // logged warning and a null cursor.
            throw new UnsupportedOperationException("Unsupported Uri " + uri);
        } catch (FileNotFoundException e) {
            Log.w("StorageProvider", "Failed during query", e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Asking only for mime_type makes the first row's value the type; a failed query or an
        // empty cursor gives null.
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The signal is null because openFile carries none; the uri must be a document uri for
        // getDocumentId to find an id.
        return openDocument(DocumentsContract.getDocumentId(uri), mode, null);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Only requests carrying EXTRA_SIZE count as thumbnail requests, with that Point as the
        // size hint; others take ContentProvider's default path.
        if (opts != null && opts.containsKey(ContentResolver.EXTRA_SIZE)) {
            return openDocumentThumbnail(DocumentsContract.getDocumentId(uri),
                    (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE), null);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    /** DocumentsContract.deleteDocument arrives here with the document's uri in extras. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uri comes from the "uri" extra. A missing document is rethrown unchecked so the call
        // fails, and notifyChange runs only after a successful delete.
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable("uri");
            try {
                deleteDocument(DocumentsContract.getDocumentId(uri));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return null;
        }
        return super.call(method, arg, extras);
    }

    /**
     * The MediaStore file row of a child id "<root>:<absolute path>": "docs:/sdcard/a.pdf" becomes
     * .../external/file/<its row id>.
     */
    protected Uri documentIdToUri(String documentId) throws FileNotFoundException {
        // Everything after the first colon is used as the absolute path and looked up on the
        // "external" volume; a path with no matching row is reported as FileNotFoundException.
        Uri uri = MediaStoreHelper.queryMediaUri(getContext(), documentId.substring(documentId.indexOf(':') + 1), "external");
        if (uri == null) throw new FileNotFoundException(documentId);
        return uri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents change only through openDocument and call, so the table-style write entry
        // points all throw.
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
