/*
 * Resolves an icon Drawable for a file. A static table maps exact mime type strings to drawable
 * resources. getIconDrawable first tries to parse the file as an Android package so it can use the
 * package's own app icon, and otherwise falls back to the table entry. register fills the table
 * once during class initialization and rejects duplicates, and getMimeDrawable turns a looked-up
 * id into a Drawable, or null when the type has no entry.
 */
package com.ralrilor.app.filemanager.misc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.google.common.collect.Maps;
import com.ralrilor.app.filemanager.R;

import java.util.HashMap;

public class MimeIcons {

    /**
     * Keyed by the full mime string, so a lookup matches only an identical string; a case
     * difference or an added parameter such as a charset finds no entry. The map is written only
     * during static initialization and only read afterwards.
     */
    private static HashMap<String, Integer> iconByMime = Maps.newHashMap();

    static {
        // Every entry goes through register, so a type listed twice anywhere in this block throws
        // and the class fails to initialize.
        register("application/vnd.android.package-archive", R.drawable.icon_apk);

        // There is no wildcard handling, so audio/ types have no entry at all; only these two
        // application types map to the audio icon.
        register("application/ogg", R.drawable.ic_doc_audio);
        register("application/x-flac", R.drawable.ic_doc_audio);

        // Keys, signatures and certificate containers all share the certificate icon.
        register("application/pgp-keys", R.drawable.ic_doc_certificate);
        register("application/pgp-signature", R.drawable.ic_doc_certificate);
        register("application/x-pkcs12", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-certreqresp", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-crl", R.drawable.ic_doc_certificate);
        register("application/x-x509-ca-cert", R.drawable.ic_doc_certificate);
        register("application/x-x509-user-cert", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-certificates", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-mime", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-signature", R.drawable.ic_doc_certificate);

        // Markup, script and source-code types share ic_doc_codes whether they sit under text/ or
        // application/, and JSON and XML belong to this group, not to text documents.
        register("application/rdf+xml", R.drawable.ic_doc_codes);
        register("application/rss+xml", R.drawable.ic_doc_codes);
        register("application/x-object", R.drawable.ic_doc_codes);
        register("application/xhtml+xml", R.drawable.ic_doc_codes);
        register("text/css", R.drawable.ic_doc_codes);
        register("text/html", R.drawable.ic_doc_codes);
        register("text/xml", R.drawable.ic_doc_codes);
        register("text/x-c++hdr", R.drawable.ic_doc_codes);
        register("text/x-c++src", R.drawable.ic_doc_codes);
        register("text/x-chdr", R.drawable.ic_doc_codes);
        register("text/x-csrc", R.drawable.ic_doc_codes);
        register("text/x-dsrc", R.drawable.ic_doc_codes);
        register("text/x-csh", R.drawable.ic_doc_codes);
        register("text/x-haskell", R.drawable.ic_doc_codes);
        register("text/x-java", R.drawable.ic_doc_codes);
        register("text/x-literate-haskell", R.drawable.ic_doc_codes);
        register("text/x-pascal", R.drawable.ic_doc_codes);
        register("text/x-tcl", R.drawable.ic_doc_codes);
        register("text/x-tex", R.drawable.ic_doc_codes);
        register("application/x-latex", R.drawable.ic_doc_codes);
        register("application/x-texinfo", R.drawable.ic_doc_codes);
        register("application/atom+xml", R.drawable.ic_doc_codes);
        register("application/ecmascript", R.drawable.ic_doc_codes);
        register("application/json", R.drawable.ic_doc_codes);
        register("application/javascript", R.drawable.ic_doc_codes);
        register("application/xml", R.drawable.ic_doc_codes);
        register("text/javascript", R.drawable.ic_doc_codes);
        register("application/x-javascript", R.drawable.ic_doc_codes);

        // Archives, disk images and package formats share the compressed icon. Both
        // application/rar and application/x-rar-compressed are listed, because with exact lookups
        // each spelling needs its own key.
        register("application/mac-binhex40", R.drawable.ic_doc_compressed);
        register("application/rar", R.drawable.ic_doc_compressed);
        register("application/zip", R.drawable.ic_doc_compressed);
        register("application/x-apple-diskimage", R.drawable.ic_doc_compressed);
        register("application/x-debian-package", R.drawable.ic_doc_compressed);
        register("application/x-gtar", R.drawable.ic_doc_compressed);
        register("application/x-iso9660-image", R.drawable.ic_doc_compressed);
        register("application/x-lha", R.drawable.ic_doc_compressed);
        register("application/x-lzh", R.drawable.ic_doc_compressed);
        register("application/x-lzx", R.drawable.ic_doc_compressed);
        register("application/x-stuffit", R.drawable.ic_doc_compressed);
        register("application/x-tar", R.drawable.ic_doc_compressed);
        register("application/x-webarchive", R.drawable.ic_doc_compressed);
        register("application/x-webarchive-xml", R.drawable.ic_doc_compressed);
        register("application/gzip", R.drawable.ic_doc_compressed);
        register("application/x-7z-compressed", R.drawable.ic_doc_compressed);
        register("application/x-deb", R.drawable.ic_doc_compressed);
        register("application/x-rar-compressed", R.drawable.ic_doc_compressed);

        // Both the x- and the unprefixed vCard spellings map to the contact icon.
        register("text/x-vcard", R.drawable.ic_doc_contact);
        register("text/vcard", R.drawable.ic_doc_contact);

        register("text/calendar", R.drawable.ic_doc_event);
        register("text/x-vcalendar", R.drawable.ic_doc_event);

        // Font types map to ic_doc_font, including both the x- and the plain woff spellings.
        register("application/x-font", R.drawable.ic_doc_font);
        register("application/font-woff", R.drawable.ic_doc_font);
        register("application/x-font-woff", R.drawable.ic_doc_font);
        register("application/x-font-ttf", R.drawable.ic_doc_font);

        // Drawing and image document formats map to ic_doc_image. No image/ type is registered, so
        // plain pictures get null from the table.
        register("application/vnd.oasis.opendocument.graphics", R.drawable.ic_doc_image);
        register("application/vnd.oasis.opendocument.graphics-template", R.drawable.ic_doc_image);
        register("application/vnd.oasis.opendocument.image", R.drawable.ic_doc_image);
        register("application/vnd.stardivision.draw", R.drawable.ic_doc_image);
        register("application/vnd.sun.xml.draw", R.drawable.ic_doc_image);
        register("application/vnd.sun.xml.draw.template", R.drawable.ic_doc_image);

        register("application/pdf", R.drawable.ic_doc_pdf);

        // These presentation formats use ic_doc_presentation, while vnd.ms-powerpoint and the
        // openxmlformats presentation types further down use ic_doc_powerpoint.
        register("application/vnd.stardivision.impress", R.drawable.ic_doc_presentation);
        register("application/vnd.sun.xml.impress", R.drawable.ic_doc_presentation);
        register("application/vnd.sun.xml.impress.template", R.drawable.ic_doc_presentation);
        register("application/x-kpresenter", R.drawable.ic_doc_presentation);
        register("application/vnd.oasis.opendocument.presentation", R.drawable.ic_doc_presentation);

        // These spreadsheet formats use ic_doc_spreadsheet, while vnd.ms-excel and the
        // openxmlformats spreadsheet types further down use ic_doc_excel.
        register("application/vnd.oasis.opendocument.spreadsheet", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.stardivision.calc", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.sun.xml.calc", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.sun.xml.calc.template", R.drawable.ic_doc_spreadsheet);
        register("application/x-kspread", R.drawable.ic_doc_spreadsheet);

        // These text document formats use ic_doc_text, while msword and the openxmlformats word
        // processing types further down use ic_doc_word.
        register("application/vnd.oasis.opendocument.text", R.drawable.ic_doc_text);
        register("application/vnd.oasis.opendocument.text-master", R.drawable.ic_doc_text);
        register("application/vnd.oasis.opendocument.text-template", R.drawable.ic_doc_text);
        register("application/vnd.oasis.opendocument.text-web", R.drawable.ic_doc_text);
        register("application/vnd.stardivision.writer", R.drawable.ic_doc_text);
        register("application/vnd.stardivision.writer-global", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer.global", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer.template", R.drawable.ic_doc_text);
        register("application/x-abiword", R.drawable.ic_doc_text);
        register("application/x-kword", R.drawable.ic_doc_text);

        // Only these two application types use the video icon; no video/ type has an entry.
        register("application/x-quicktimeplayer", R.drawable.ic_doc_video);
        register("application/x-shockwave-flash", R.drawable.ic_doc_video);

        register("application/msword", R.drawable.ic_doc_word);
        register("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.ic_doc_word);
        register("application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.ic_doc_word);

        register("application/vnd.ms-excel", R.drawable.ic_doc_excel);
        register("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.ic_doc_excel);
        register("application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.ic_doc_excel);

        register("application/vnd.ms-powerpoint", R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.ic_doc_powerpoint);

        // A non-standard type string mapped to the folder icon, which matches only when a caller
        // passes exactly this value.
        register("vnd.android.document/hidden", R.drawable.ic_doc_folder);
    }

    /**
     * Returns the icon embedded in filePath when the file parses as an APK. Otherwise, or on any
     * error while reading it, returns the drawable registered for mimeType, or null when none is
     * registered. A null filePath skips the archive check.
     */
    public static Drawable getIconDrawable(Context context, String filePath,  String mimeType) {
        // Looked up first; an unknown or null type gives null here and no fallback drawable.
        Integer resourceId = iconByMime.get(mimeType);
        if (filePath != null) {
            // Called before the try, so a null context throws out of this method instead of
            // falling back.
            PackageManager packageManger = context.getPackageManager();
            try {
                // For a file that does not parse as a package, this returns null instead of
                // throwing, which leads to the table icon.
                PackageInfo packageInfo = packageManger.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // applicationInfo and packageInfo.applicationInfo are the same object, so both
                    // assignments edit it. getApplicationIcon reads resources through these source
                    // paths, so both are pointed at filePath.
                    packageInfo.applicationInfo.publicSourceDir = filePath;
                    applicationInfo.sourceDir = filePath;

                    Drawable drawable = packageManger.getApplicationIcon(packageInfo.applicationInfo);
                    if (drawable != null) {
                        return drawable;
                    } else {
                        return getMimeDrawable(context, resourceId);
                    }
                } else {
                    // Not a package, for example a PDF passed with application/pdf: parsing yields
                    // null and ic_doc_pdf is returned.
                    return getMimeDrawable(context, resourceId);
                }
            } catch (Exception e) {
                // Catches every Exception, so an unreadable file or a failed icon load also ends
                // in the table lookup.
                return getMimeDrawable(context, resourceId);
            }
        } else {
            return getMimeDrawable(context, resourceId);
        }
    }

    /**
     * HashMap.put returns the previous value, so a non-null result means the type was already
     * present. The thrown exception surfaces as a class initialization error.
     */
    private static void register(String mimeType, int resId) {
        if (iconByMime.put(mimeType, resId) != null) {
            throw new RuntimeException(mimeType + " already registered!");
        }
    }

    /**
     * Resolves the id with Resources.getDrawable(int), which applies no theme, and a null id,
     * meaning no table entry, yields null.
     */
    private static Drawable getMimeDrawable(Context context, Integer resourceId) {
        return resourceId != null ? context.getResources().getDrawable(resourceId) : null;
    }
}
