/*
 * Resolves a file on disk to a MediaStore content Uri. findMediaUri first rewrites
 * emulated-storage paths using three environment values read once at class load. It then looks the
 * path up by its DATA column on the "external" volume, then on the "internal" one. If neither
 * volume has a row, it inserts one on the external volume, with a MIME type guessed from the file
 * extension. The result is null when the file is not indexed and does not exist on disk.
 */
package com.ralrilor.app.filemanager.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.common.utils.FileUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaStoreHelper {
    /**
     * Read once when the class loads; translateEmulatedPath rewrites nothing unless all three are
     * non-empty.
     */
    private static final String emulatedSourcePath = System.getenv("EMULATED_STORAGE_SOURCE");
    private static final String emulatedTargetPath = System.getenv("EMULATED_STORAGE_TARGET");
    private static final String externalStoragePath = System.getenv("EXTERNAL_STORAGE");

    public static Uri findMediaUri(@NonNull Context context,File input){
        String path = input.getAbsolutePath();
        path=translateEmulatedPath(path);
        Uri uri=queryMediaUri(context,path,"external");
        if(uri==null){
            uri=queryMediaUri(context,path,"internal");
            if(uri==null){
                // Inserts only when the file exists on disk, so a missing, unindexed file yields
                // null.
                uri=insertMediaFile(context,path);
            }
        }
        return uri;
    }


    private static Uri insertMediaFile(Context context, String fileName){
        Uri uri=null;
        File file=new File(fileName);
        if(file.exists()){
            ContentValues v = new ContentValues();
            v.put(MediaStore.Files.FileColumns.DATA, fileName);
            v.put(MediaStore.Files.FileColumns.MIME_TYPE, getMimeType(fileName));
            uri=context.getContentResolver().insert(MediaStore.Files.getContentUri("external"),v);
        }
        return uri;
    }

    public static Uri queryMediaUri(Context context, String filename, String volumeName){
        Uri result=null;
        Cursor c = null;
        Uri contentUri= MediaStore.Files.getContentUri(volumeName);
        // Projects only _ID, the same column name that is read back below through the Files
        // columns.
        String []cols = new String[]{MediaStore.Images.ImageColumns._ID};
        String condition=MediaStore.Files.FileColumns.DATA+" = ?";
        c=context.getContentResolver().query(contentUri,cols,condition,new String[]{filename},null);
        if(c!=null){
            try{
                // Only the first matching row is used; a row id of 42 gives the volume's content
                // Uri with "/42" appended.
                while(c.moveToNext()){
                    long rowID=c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                    result = Uri.withAppendedPath(contentUri, String.valueOf(rowID));
                    break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(c!=null){
                    c.close();
                }
            }
        }
        return result;
    }

    public static String translateEmulatedPath(String path){
        // If any of the three values is unset or empty, the path is returned unchanged.
        if(TextUtils.isEmpty(emulatedSourcePath)||TextUtils.isEmpty(emulatedTargetPath)||TextUtils.isEmpty(externalStoragePath)){
            return path;
        } else if(path.startsWith(emulatedSourcePath)){
            // Swaps the source prefix for the target, so a source of "/src" and a target of "/dst"
            // turn "/src/0/a.jpg" into "/dst/0/a.jpg".
            return emulatedTargetPath+path.substring(emulatedSourcePath.length());
        } else {
            return path;
        }
    }

    public static String getMimeType(String path) {
        // Uses the last '.' anywhere in the path and lowercases the rest, so "A.JPG" looks up
        // "jpg". A path with no dot, or whose suffix is unknown, falls back to the generic binary
        // type.
        int idx = path.lastIndexOf('.');
        if(idx>=0){
            idx++;
            String suffix = path.substring(idx).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
            if(mimeType!=null){
                return mimeType;
            }
        }
        return "application/octet-stream";
    }
}
