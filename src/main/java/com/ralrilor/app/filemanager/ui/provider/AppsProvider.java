/*
 * Exposes installed packages as documents under a single root. queryChildDocuments turns every
 * installed package into a row through includeApp. queryDocument and openDocument recover the
 * package name from the id with extractPackageName and look the package up again. Opening a
 * document reads the APK, and deleting one starts the system uninstall flow.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.ralrilor.app.filemanager.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Installed apps (authority com.ralrilor.app.filemanager.apps.documents, root "apps"). A child id
 * is "user_apps:<package>" or "system_apps:<package>"; its path is the app's APK. Deleting a user
 * app asks the system to uninstall it.
 */
public class AppsProvider extends StorageProvider {
    public static final String ROOT_ID = "apps";
    public static final String USER_APPS = "user_apps:";
    public static final String SYSTEM_APPS = "system_apps:";

    /** "user_apps:com.example" gives "com.example"; an id without a prefix is the package itself. */
    public static String extractPackageName(String documentId) {
        // Only the first colon counts: indexOf gives -1 when there is none, so adding 1 keeps the
        // whole id, and "user_apps:a:b" gives "a:b".
        return documentId == null ? null : documentId.substring(documentId.indexOf(':') + 1);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because the package manager is read on each query.
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = newRootCursor(projection);
        // The root's document_id is ROOT_ID, which queryDocument checks for so it can return the
        // folder row instead of an app.
        result.newRow().add("root_id", ROOT_ID).add("flags", 6).add("icon", R.drawable.ic_menu_app)
                .add("title", getContext().getString(R.string.apps)).add("document_id", ROOT_ID);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = newDocumentCursor(projection);
        if (ROOT_ID.equals(documentId)) {
            includeFolder(result, documentId, getContext().getString(R.string.apps));
        } else {
            // Any other id must name an installed package, or the lookup throws
            // FileNotFoundException.
            includeApp(result, getPackageInfo(documentId));
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor result = newDocumentCursor(projection);
        // The parent id and sort order are not used: every installed package is listed, in the
        // order the package manager returns them.
        for (PackageInfo info : getContext().getPackageManager().getInstalledPackages(0)) {
            // includeApp reads applicationInfo, so packages without it are skipped.
            if (info.applicationInfo != null) includeApp(result, info);
        }
        return result;
    }

    private PackageInfo getPackageInfo(String documentId) throws FileNotFoundException {
        try {
            return getContext().getPackageManager().getPackageInfo(extractPackageName(documentId), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package surfaces as FileNotFoundException, the exception the document
            // calls declare.
            throw new FileNotFoundException(documentId);
        }
    }

    private void includeApp(MatrixCursor result, PackageInfo info) {
        PackageManager pm = getContext().getPackageManager();
        ApplicationInfo app = info.applicationInfo;
        // FLAG_SYSTEM decides both the id prefix and whether delete is offered.
        boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        // With no source dir the file has an empty name, so its size reads as 0.
        File apk = new File(app.sourceDir == null ? "" : app.sourceDir);
        // A missing label falls back to the package name in the row.
        CharSequence label = app.loadLabel(pm);
        result.newRow().add("document_id", (system ? SYSTEM_APPS : USER_APPS) + info.packageName)
                .add("mime_type", "application/vnd.android.package-archive")
                .add("path", apk.getPath())
                .add("_display_name", label == null ? info.packageName : label.toString())
                .add("last_modified", info.lastUpdateTime)
                // system apps cannot be uninstalled
                .add("flags", system ? 0 : DocumentsContract.Document.FLAG_SUPPORTS_DELETE)
                .add("_size", apk.length())
                .add("summary", info.versionName);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(getPackageInfo(documentId).applicationInfo.sourceDir),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Uninstall: the system asks the user to confirm. */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.fromParts("package", extractPackageName(documentId), null));
        // The provider's context is not an activity, so the new-task flag is needed to start the
        // uninstall screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns at once, and the package stays installed until the user confirms in the system
        // screen.
        getContext().startActivity(intent);
    }
}
