/*
 * Describes one storage or menu root in the file manager's navigation. The pair of authority and
 * root id identifies it. Its title, flags, byte counts and MIME types come either from a roots
 * cursor or from buildRootInfo. deriveFields turns those raw values into an icon, a color, a tag
 * and a split MIME list, and it must run again whenever authority, rootId, title, path or
 * mimeTypes change. The is* predicates classify a root by matching authority and root id, and
 * deriveFields tests them in a fixed order. The root is stored in a versioned binary layout by
 * read and write, and it is parcelled by handing itself to DurableUtils.
 */
package com.ralrilor.app.filemanager.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.R;
import java.util.Objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class RootInfo implements Parcelable, Durable {
    private static final int VERSION_INIT = 1;
    /**
     * write always emits version 2, and read accepts only version 2; any other stored version,
     * including 1, raises ProtocolException.
     */
    private static final int VERSION_DROP_TYPE = 2;
    /**
     * These pseudo-authorities mark in-app menu entries; each is paired with a fixed root id in
     * its matching predicate below.
     */
    public static final String HOME_AUTHORITY = "root_home";
    public static final String SETTING_AUTHORITY = "root_setting";
    public static final String SHARE_AUTHORITY = "root_share";
    public static final String EXIT_AUTHORITY = "root_exit";
    public static final String AD_AUTHORITY = "root_ad";
    public static final String CHECK_AUTHORITY = "root_check";
    public static final String HELP_AUTHORITY = "root_help";
    public static final String FACEBOOK_AUTHORITY = "root_facebook";
    public static final String FEEDBACK_AUTHORITY = "root_feedback";
    public static final String ABOUT_AUTHORITY = "root_about";
    public String authority;
    public String rootId;
    public int flags;
    public int icon;
    public String title;
    public String summary;
    public String documentId;
    public long availableBytes;
    public long totalBytes;
    public String mimeTypes;
    public String path;
    public File visiblePath;
    /**
     * deriveFields fills the derived* fields, except derivedPackageName, which only reset touches
     * here.
     */
    public String derivedPackageName;
    public String[] derivedMimeTypes;
    public int derivedIcon;
    public int derivedColor;
    public String derivedTag;

    public RootInfo() {
        reset();
    }

    /**
     * Builds a menu or shortcut root without calling deriveFields, so derivedIcon is taken as
     * given, derivedTag stays null and derivedMimeTypes stays null.
     */
    public static RootInfo buildRootInfo(String title, int derivedIcon, String rootId, String authority) {
        RootInfo info = new RootInfo();
        info.title = title;
        info.derivedIcon = derivedIcon;
        info.rootId = rootId;
        // The root id "download" gets the document id "download:"; every other root id is reused
        // unchanged as the document id.
        if ("download".equals(rootId)) {
            info.documentId = rootId + ":";
        } else {
            info.documentId = rootId;
        }
        info.authority = authority;
        return info;
    }

    /**
     * Reads each column by name through the DocumentInfo helpers, storing "capacity_bytes" in
     * totalBytes. It calls deriveFields last because the derived icon and tag depend on authority,
     * rootId, title, path and mimeTypes all being set.
     */
    public static RootInfo fromRootsCursor(String authority, Cursor cursor) {
        RootInfo root = new RootInfo();
        root.authority = authority;
        root.rootId = DocumentInfo.getCursorString(cursor, "root_id");
        root.flags = DocumentInfo.getCursorInt(cursor, "flags");
        root.icon = DocumentInfo.getCursorInt(cursor, "icon");
        root.title = DocumentInfo.getCursorString(cursor, "title");
        root.summary = DocumentInfo.getCursorString(cursor, "summary");
        root.documentId = DocumentInfo.getCursorString(cursor, "document_id");
        root.availableBytes = DocumentInfo.getCursorLong(cursor, "available_bytes");
        root.totalBytes = DocumentInfo.getCursorLong(cursor, "capacity_bytes");
        root.mimeTypes = DocumentInfo.getCursorString(cursor, "mime_types");
        root.path = DocumentInfo.getCursorString(cursor, "path");
        root.deriveFields();
        return root;
    }

    /**
     * Only src is lowercased, so the keys must already be lowercase; a null or empty src gives
     * false. The match is by substring, so "/storage/sdcard1" matches "sd".
     */
    public boolean contains(String src, String... keys) {
        if (!TextUtils.isEmpty(src)) {
            src = src.toLowerCase();
            for (String key : keys) {
                if (src.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void deriveFields() {
        // The newline-separated MIME list is split into an array, and a null list stays null.
        derivedMimeTypes = (mimeTypes != null) ? mimeTypes.split("\n") : null;
        // derivedColor is the same for every root, and derivedTag stays the title except for USB
        // storage.
        derivedColor = R.color.item_doc_doc;
        derivedTag = title;
        // The first matching predicate wins, so the order matters. For example, an
        // external-storage root with id "secondary1" whose title contains "Internal" gets the ROM
        // icon and not an SD icon. External-storage roots need a non-null title and rootId,
        // because these predicates call methods on them.
        if (isInternalStorage()) {
            derivedIcon = R.drawable.ic_menu_rom;
        } else if (isExternalStorage()) {
            derivedIcon = R.drawable.ic_menu_rom;
        } else if (isRootedStorage()) {
            derivedIcon = R.drawable.ic_root_mroot;
        } else if (isPhoneStorage()) {
            derivedIcon = R.drawable.ic_root_phone;
        } else if (isSecondaryStorage()) {
            // SD keywords are tested before USB ones, so a path containing both "sd" and "usb"
            // gets the SD card icon. A path with no keyword also falls back to the SD card icon.
            if (isSecondaryStorageSD()) {
                derivedIcon = R.drawable.ic_root_sdcard;
            } else if (isSecondaryStorageUSB()) {
                derivedIcon = R.drawable.ic_root_usb;
            } else if (isSecondaryStorageHDD()) {
                derivedIcon = R.drawable.ic_root_hdd;
            } else {
                derivedIcon = R.drawable.ic_root_sdcard;
            }
        } else if (isUsbStorage()) {
            derivedIcon = R.drawable.ic_root_usb;
            derivedTag = "usb storage";
        } else if (isDownloadsFolder()) {
            derivedIcon = R.drawable.ic_menu_download;
        } else if (isBluetoothFolder()) {
            derivedIcon = R.drawable.ic_menu_bluetooth;
        } else if (isAppBackupFolder()) {
            derivedIcon = R.drawable.ic_menu_backup;
        } else if (isBookmarkFolder()) {
            derivedIcon = R.drawable.ic_root_bookmark;
        } else if (isHiddenFolder()) {
            derivedIcon = R.drawable.ic_root_hidden;
        } else if (isDownloads()) {
            derivedIcon = R.drawable.ic_menu_download;
        } else if (isImages()) {
            derivedIcon = R.drawable.ic_menu_image;
        } else if (isVideos()) {
            derivedIcon = R.drawable.ic_menu_video;
        } else if (isAudio()) {
            derivedIcon = R.drawable.ic_menu_music;
        } else if (isAppPackage()) {
            derivedIcon = R.drawable.ic_menu_app;
        } else if (isDoc()) {
            derivedIcon = R.drawable.ic_menu_doc;
        } else if (isCompress()) {
            derivedIcon = R.drawable.ic_menu_zip;
        } else if (isAppProcess()) {
            derivedIcon = R.drawable.ic_menu_process;
        } else if (isRecents()) {
            derivedIcon = R.drawable.ic_menu_recent;
        } else if (isHome()) {
            derivedIcon = R.drawable.ic_root_home;
        } else if (isSettings()) {
            derivedIcon = R.drawable.ic_setting;
        } else if (isShare()) {
            derivedIcon = R.drawable.ic_share;
        } else if (isExit()) {
            derivedIcon = R.drawable.ic_exit;
        } else if (isAppLocker()) {
            derivedIcon = R.drawable.ic_app_locker;
        } else if (isCheck()) {
            derivedIcon = R.drawable.ic_info_check;
        } else if (isHelp()) {
            derivedIcon = R.drawable.ic_info_help;
        } else if (isFacebook()) {
            derivedIcon = R.drawable.ic_info_facebook;
        } else if (isFeedback()) {
            derivedIcon = R.drawable.ic_info_feedback;
        } else if (isAbout()) {
            derivedIcon = R.drawable.ic_info_about;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is authority plus rootId only, compared null-safely; title, flags and sizes are
        // ignored, and hashCode uses the same two fields.
        if (o instanceof RootInfo) {
            RootInfo root = (RootInfo) o;
            return Objects.equals(authority, root.authority) && Objects.equals(rootId, root.rootId);
        }
        return false;
    }

    public Uri getUri() {
        // Builds a DocumentsContract root URI from this root's authority and rootId.
        return DocumentsContract.buildRootUri(authority, rootId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{authority, rootId});
    }

    public boolean isAbout() {
        return ABOUT_AUTHORITY.equals(authority) && "about".equals(rootId);
    }

    public boolean isApp() {
        // Matches every root of the apps authority; isAppPackage and isAppProcess narrow it to one
        // root id each.
        return "com.ralrilor.app.filemanager.apps.documents".equals(authority);
    }

    public boolean isAppBackupFolder() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "app_backup".equals(rootId);
    }

    public boolean isAppLocker() {
        return AD_AUTHORITY.equals(authority) && "app_locker".equals(rootId);
    }

    public boolean isAppPackage() {
        return "com.ralrilor.app.filemanager.apps.documents".equals(authority)
                && "apps".equals(rootId);
    }

    public boolean isAppProcess() {
        return "com.ralrilor.app.filemanager.apps.documents".equals(authority)
                && "process".equals(rootId);
    }

    public boolean isAudio() {
        return "com.ralrilor.app.filemanager.media.documents".equals(authority)
                && "audio_all".equals(rootId);
    }

    public boolean isBluetoothFolder() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "bluetooth".equals(rootId);
    }

    public boolean isBookmarkFolder() {
        // Any external-storage root id that begins with "bookmark" counts, which needs rootId to
        // be non-null.
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && rootId.startsWith("bookmark");
    }

    public boolean isCheck() {
        return CHECK_AUTHORITY.equals(authority) && "check".equals(rootId);
    }

    public boolean isCloud() {
        return "com.ralrilor.app.filemanager.cloud".equals(authority);
    }

    public boolean isCompress() {
        return "com.ralrilor.app.filemanager.compress.documents".equals(authority);
    }

    public boolean isDoc() {
        return "com.ralrilor.app.filemanager.docs.documents".equals(authority);
    }

    public boolean isDownload() {
        // Checks only the root id, for any authority; this is the same id that buildRootInfo gives
        // a trailing colon.
        return "download".equals(rootId);
    }

    public boolean isDownloads() {
        return "com.ralrilor.app.filemanager.downloads.documents".equals(authority);
    }

    public boolean isDownloadsFolder() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "download".equals(rootId);
    }

    public boolean isEmpty() {
        // 0x10000 marks a root without content
        return (flags & 0x10000) != 0;
    }

    public boolean isExit() {
        return EXIT_AUTHORITY.equals(authority) && "exit".equals(rootId);
    }

    public boolean isExternalStorage() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "primary".equals(rootId);
    }

    public boolean isFacebook() {
        return FACEBOOK_AUTHORITY.equals(authority) && "facebook".equals(rootId);
    }

    public boolean isFeedback() {
        return FEEDBACK_AUTHORITY.equals(authority) && "feedback".equals(rootId);
    }

    public boolean isHelp() {
        return HELP_AUTHORITY.equals(authority) && "help".equals(rootId);
    }

    public boolean isHiddenFolder() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "hidden".equals(rootId);
    }

    public boolean isHome() {
        return HOME_AUTHORITY.equals(authority) && "real_home".equals(rootId);
    }

    public boolean isImages() {
        return "com.ralrilor.app.filemanager.media.documents".equals(authority)
                && "images_root".equals(rootId);
    }

    public boolean isInternalStorage() {
        // The title is matched case-insensitively for "internal", so the title must be non-null
        // when the authority matches.
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && title.toLowerCase().contains("internal");
    }

    public boolean isMedia() {
        return "com.ralrilor.app.filemanager.media.documents".equals(authority);
    }

    public boolean isPhoneStorage() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && "phone".equals(rootId);
    }

    public boolean isRecents() {
        // True only when both identity fields are null, which is the state reset leaves.
        return authority == null && rootId == null;
    }

    public boolean isRootedStorage() {
        return "com.ralrilor.app.filemanager.rootedstorage.documents".equals(authority);
    }

    public boolean isSecondaryStorage() {
        // Any external-storage root id beginning with "secondary" counts; deriveFields then
        // refines the icon by path keywords.
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority)
                && rootId.startsWith("secondary");
    }

    public boolean isSecondaryStorageHDD() {
        return contains(path, "hdd");
    }

    public boolean isSecondaryStorageSD() {
        // Any of "sd", "card" or "emmc" anywhere in the lowercased path counts as an SD card.
        return contains(path, "sd", "card", "emmc");
    }

    public boolean isSecondaryStorageUSB() {
        return contains(path, "usb");
    }

    public boolean isSettings() {
        return SETTING_AUTHORITY.equals(authority) && "settings".equals(rootId);
    }

    public boolean isShare() {
        return SHARE_AUTHORITY.equals(authority) && "share".equals(rootId);
    }

    public boolean isStorage() {
        return "com.ralrilor.app.filemanager.externalstorage.documents".equals(authority);
    }

    public boolean isUsbStorage() {
        return "com.ralrilor.app.filemanager.usbstorage.documents".equals(authority);
    }

    public boolean isVideos() {
        return "com.ralrilor.app.filemanager.media.documents".equals(authority)
                && "video_all".equals(rootId);
    }

    @Override
    public void read(DataInputStream in_file) throws IOException {
        // The version int comes first. The fields are then read in exactly the order write emits
        // them. read does not call reset, so path and visiblePath keep their earlier values, and
        // deriveFields sees that path when it picks a secondary-storage icon.
        final int version = in_file.readInt();
        switch (version) {
            case VERSION_DROP_TYPE:
                authority = DurableUtils.readNullableString(in_file);
                rootId = DurableUtils.readNullableString(in_file);
                flags = in_file.readInt();
                icon = in_file.readInt();
                title = DurableUtils.readNullableString(in_file);
                summary = DurableUtils.readNullableString(in_file);
                documentId = DurableUtils.readNullableString(in_file);
                availableBytes = in_file.readLong();
                totalBytes = in_file.readLong();
                mimeTypes = DurableUtils.readNullableString(in_file);
                deriveFields();
                break;
            default:
                throw new ProtocolException("Unknown version " + version);
        }
    }

    @Override
    public void reset() {
        authority = null;
        rootId = null;
        flags = 0;
        icon = 0;
        title = null;
        summary = null;
        documentId = null;
        // reset sets the byte counts to -1 rather than 0. It leaves derivedColor, derivedTag and
        // visiblePath untouched.
        availableBytes = -1;
        totalBytes = -1;
        mimeTypes = null;
        path = null;
        derivedPackageName = null;
        derivedMimeTypes = null;
        derivedIcon = 0;
    }

    @Override
    public String toString() {
        return "RootInfo{" + "authority='" + authority + '\'' + ", rootId='" + rootId + '\'' + ", flags=" + flags + ", icon=" + icon + ", title='" + title + '\''
                + ", summary='" + summary + '\'' + ", documentId='" + documentId + '\'' + ", availableBytes=" + availableBytes + ", totalBytes=" + totalBytes
                + ", mimeTypes='" + mimeTypes + '\'' + ", path='" + path + '\'' + ", visiblePath=" + visiblePath + ", derivedPackageName='" + derivedPackageName + '\''
                + ", derivedMimeTypes=" + Arrays.toString(derivedMimeTypes) + ", derivedIcon=" + derivedIcon + ", derivedColor=" + derivedColor + ", derivedTag='"
                + derivedTag + '\'' + '}';
    }

    @Override
    public void write(DataOutputStream out_file) throws IOException {
        // path and the derived fields are not written. Changing this layout needs a new version
        // constant and a matching case in read, or stored roots will fail to load.
        out_file.writeInt(VERSION_DROP_TYPE);
        DurableUtils.writeNullableString(out_file, authority);
        DurableUtils.writeNullableString(out_file, rootId);
        out_file.writeInt(flags);
        out_file.writeInt(icon);
        DurableUtils.writeNullableString(out_file, title);
        DurableUtils.writeNullableString(out_file, summary);
        DurableUtils.writeNullableString(out_file, documentId);
        out_file.writeLong(availableBytes);
        out_file.writeLong(totalBytes);
        DurableUtils.writeNullableString(out_file, mimeTypes);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcelling is handed to DurableUtils along with this object; CREATOR reverses it into a
        // fresh RootInfo.
        DurableUtils.writeToParcel(dest, this);
    }

    public static final Creator<RootInfo> CREATOR = new Creator<RootInfo>() {

        @Override
        public RootInfo createFromParcel(Parcel parcel) {
            // The new instance starts in its reset state before DurableUtils fills it from the
            // parcel.
            RootInfo info = new RootInfo();
            DurableUtils.readFromParcel(parcel, info);
            return info;
        }

        @Override
        public RootInfo[] newArray(int size) {
            return new RootInfo[size];
        }

    };
}
