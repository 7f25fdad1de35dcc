package com.ralrilor.app.filemanager.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

/**
 * One row of a listing: a file on disk, a provider document, a photo, a cloud or FTP entry.
 * fileType 1 marks a folder. Two infos are equal when they name the same entry (authority,
 * document id, path and name: an FTP listing gives all its entries the folder's id and path).
 */
public class DocumentInfo implements Parcelable {
    public static final String MIME_TYPE_DIR = "vnd.android.document/directory";

    public String authority;
    public String documentId;
    public String mimeType;
    public String displayName;
    public String path;
    public String summary;
    public long lastModified;
    public long size;
    public int flags;
    public int fileType;
    public Uri derivedUri;
    public String tempDecryptPath;
    public boolean isChecked;
    public int isVisible;
    public int repeatCount;
    public int groupId;
    public String gId;
    public String albumName;
    public String date;
    public String city;
    public String address;
    public double latitude;
    public double longitude;
    public long addedDate;
    public long dateAlbumAdd;
    public long dateDelete;
    public String isDelete;
    public int isExist;
    public String rootId;
    public SystemCacheInfo cacheContent;

    public DocumentInfo() {
    }

    /** Reads name, size, date and folder flag from the file at path. */
    public DocumentInfo(String path) {
        File file = new File(path);
        this.path = file.getPath();
        this.displayName = file.getName();
        this.lastModified = file.lastModified();
        this.size = file.length();
        this.fileType = file.isDirectory() ? 1 : 0;
        if (file.isDirectory()) {
            this.mimeType = MIME_TYPE_DIR;
        }
    }

    /** The document a provider returns for uri; FileNotFoundException when it has no row. */
    public static DocumentInfo fromUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("Missing details for " + uri);
            }
            DocumentInfo info = fromCursor(uri.getAuthority(), cursor);
            info.derivedUri = uri;
            return info;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new FileNotFoundException("Failed to query " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The document at the cursor's row, as a DocumentsProvider of authority returns it. */
    public static DocumentInfo fromCursor(String authority, Cursor cursor) {
        DocumentInfo info = new DocumentInfo();
        info.authority = authority;
        info.documentId = getCursorString(cursor, "document_id");
        info.mimeType = getCursorString(cursor, "mime_type");
        info.displayName = getCursorString(cursor, "_display_name");
        info.path = getCursorString(cursor, "path");
        info.lastModified = getCursorLong(cursor, "last_modified");
        info.flags = getCursorInt(cursor, "flags");
        info.summary = getCursorString(cursor, "summary");
        info.size = getCursorLong(cursor, "_size");
        info.fileType = MIME_TYPE_DIR.equals(info.mimeType) ? 1 : 0;
        return info;
    }

    public boolean isDeleteSupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
    }

    /** The column's value, or null when the cursor has no such column. */
    public static String getCursorString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getString(index) : null;
    }

    /** The column's value, or defaultValue when the cursor has no such column or it is null. */
    public static String getCursorString(Cursor cursor, String column, String defaultValue) {
        String value = getCursorString(cursor, column);
        return value != null ? value : defaultValue;
    }

    /** The column's value, or 0 when the cursor has no such column or it is null. */
    public static int getCursorInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 && !cursor.isNull(index) ? cursor.getInt(index) : 0;
    }

    /** The column's value, or 0 when the cursor has no such column or it is null. */
    public static long getCursorLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 && !cursor.isNull(index) ? cursor.getLong(index) : 0;
    }

    /** The column's value, or 0 when the cursor has no such column or it is null. */
    public static double getCursorDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 && !cursor.isNull(index) ? cursor.getDouble(index) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentInfo)) {
            return false;
        }
        DocumentInfo other = (DocumentInfo) o;
        return Objects.equals(authority, other.authority) && Objects.equals(documentId, other.documentId)
                && Objects.equals(path, other.path) && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authority, documentId, path, displayName);
    }

    @Override
    public String toString() {
        return "DocumentInfo{authority=" + authority + ", documentId=" + documentId + ", path=" + path
                + ", displayName=" + displayName + ", mimeType=" + mimeType + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeString(authority);
        dest.writeString(documentId);
        dest.writeString(mimeType);
        dest.writeString(displayName);
        dest.writeString(path);
        dest.writeString(summary);
        dest.writeString(rootId);
        dest.writeString(tempDecryptPath);
        dest.writeLong(lastModified);
        dest.writeLong(size);
        dest.writeInt(flags);
        dest.writeInt(fileType);
        dest.writeParcelable(derivedUri, parcelFlags);
    }

    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(Parcel in) {
            DocumentInfo info = new DocumentInfo();
            info.authority = in.readString();
            info.documentId = in.readString();
            info.mimeType = in.readString();
            info.displayName = in.readString();
            info.path = in.readString();
            info.summary = in.readString();
            info.rootId = in.readString();
            info.tempDecryptPath = in.readString();
            info.lastModified = in.readLong();
            info.size = in.readLong();
            info.flags = in.readInt();
            info.fileType = in.readInt();
            info.derivedUri = in.readParcelable(Uri.class.getClassLoader());
            return info;
        }

        @Override
        public DocumentInfo[] newArray(int size) {
            return new DocumentInfo[size];
        }
    };
}
