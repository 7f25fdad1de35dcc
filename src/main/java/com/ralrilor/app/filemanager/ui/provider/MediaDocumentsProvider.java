/*
 * Presents MediaStore images, audio and video as three flat document roots. Position i in ROOTS,
 * TYPES, TITLES, ICONS and contentUri describes the same category, and indexOf maps any root or
 * child id back to that position. queryDocument and queryChildDocuments copy MediaStore rows into
 * document rows through queryMedia. openDocument, the thumbnail and deleteDocument rebuild the
 * MediaStore item uri from the id with mediaUri. Each MediaStore access runs with the caller
 * identity cleared and restores it in a finally block.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.ralrilor.app.filemanager.R;

import java.io.FileNotFoundException;

/**
 * The media categories (authority com.ralrilor.app.filemanager.media.documents) over MediaStore:
 * roots images_root, audio_all and video_all. A child id is "<type>:<MediaStore row id>", e.g.
 * "image:12", and opens, thumbnails and deletes through that MediaStore row.
 */
public class MediaDocumentsProvider extends StorageProvider {
    /**
     * The four arrays must keep the same length and order; contentUri maps 0 to images, 1 to audio
     * and every other index to video.
     */
    private static final String[] ROOTS = {"images_root", "audio_all", "video_all"};
    private static final String[] TYPES = {"image", "audio", "video"};
    private static final int[] TITLES = {R.string.image, R.string.audio, R.string.video};
    private static final int[] ICONS = {R.drawable.ic_menu_image, R.drawable.ic_menu_music, R.drawable.ic_menu_video};

    private static Uri contentUri(int index) {
        return index == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : index == 1 ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /** Index of the root ("images_root") or the child type ("image:12"); -1 when unknown. */
    private static int indexOf(String documentId) {
        // Root ids match whole and child ids match by type word plus colon, so "images_root" gives
        // 0 and "audio:7" gives 1.
        for (int i = 0; i < ROOTS.length; i++) {
            if (ROOTS[i].equals(documentId) || documentId.startsWith(TYPES[i] + ":")) return i;
        }
        return -1;
    }

    private static Uri mediaUri(String documentId) throws FileNotFoundException {
        int index = indexOf(documentId);
        // A root id such as "video_all" has a known index but no colon, so it is refused here.
        // "image:12" becomes the images collection uri with 12 appended, and a non-numeric part
        // after the colon makes Long.parseLong throw NumberFormatException.
        if (index < 0 || documentId.indexOf(':') < 0) throw new FileNotFoundException(documentId);
        return ContentUris.withAppendedId(contentUri(index), Long.parseLong(documentId.substring(documentId.indexOf(':') + 1)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = newRootCursor(projection);
        for (int i = 0; i < ROOTS.length; i++) {
            result.newRow().add("root_id", ROOTS[i]).add("flags", 6).add("icon", ICONS[i])
                    .add("title", getContext().getString(TITLES[i])).add("document_id", ROOTS[i]);
        }
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = newDocumentCursor(projection);
        int index = indexOf(documentId);
        if (index < 0) throw new FileNotFoundException(documentId);
        // A child id is looked up by its MediaStore _ID; when no row matches, the cursor is simply
        // empty instead of throwing.
        if (ROOTS[index].equals(documentId)) {
            includeFolder(result, documentId, getContext().getString(TITLES[index]));
        } else {
            queryMedia(result, index, MediaStore.MediaColumns._ID + "=?",
                    new String[]{documentId.substring(documentId.indexOf(':') + 1)});
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        int index = indexOf(parentDocumentId);
        // Only the three root ids have children; a child id such as "image:12" is refused.
        if (index < 0 || !ROOTS[index].equals(parentDocumentId)) throw new FileNotFoundException(parentDocumentId);
        MatrixCursor result = newDocumentCursor(projection);
        // Registering the collection uri lets clients watching this cursor hear of MediaStore
        // changes to that category.
        result.setNotificationUri(getContext().getContentResolver(), contentUri(index));
        queryMedia(result, index, null, null);
        return result;
    }

    private void queryMedia(MatrixCursor result, int index, String selection, String[] args) {
        // The reads below take these columns by position 0 to 5, so their order must stay as is;
        // rows come newest first.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED};
        // MediaStore is read under this app's identity, not the caller's.
        final long token = Binder.clearCallingIdentity();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(contentUri(index), columns, selection, args,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                // Child ids join the type word and the row id, so "audio" and 7 give "audio:7",
                // which indexOf and mediaUri parse back.
                result.newRow().add("document_id", TYPES[index] + ":" + cursor.getLong(0))
                        .add("path", cursor.getString(1))
                        .add("_display_name", cursor.getString(2))
                        .add("_size", cursor.getLong(3))
                        .add("mime_type", cursor.getString(4))
                        // MediaStore keeps seconds, documents keep milliseconds.
                        .add("last_modified", cursor.getLong(5) * 1000)
                        .add("flags", DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                                | DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL);
            }
        } finally {
            if (cursor != null) cursor.close();
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        final long token = Binder.clearCallingIdentity();
        try {
            return getContext().getContentResolver().openFileDescriptor(mediaUri(documentId), mode);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point sizeHint, CancellationSignal signal) throws FileNotFoundException {
        // The thumbnail is the whole file opened read-only from offset 0; sizeHint is not used.
        return new AssetFileDescriptor(openDocument(documentId, "r", signal), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // The uri is resolved before the identity is cleared, so a bad id throws without touching
        // it; the deleted row count is ignored.
        Uri uri = mediaUri(documentId);
        final long token = Binder.clearCallingIdentity();
        try {
            getContext().getContentResolver().delete(uri, null, null);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }
}
