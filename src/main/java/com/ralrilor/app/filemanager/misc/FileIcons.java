/*
 * Chooses icons for the file list. getIconResource maps a type or name string to a drawable
 * through fixed suffix tests. showFileIcon instead checks the real file through
 * getIconResourceForFile, which returns either a drawable id or a marker: -1 for APKs, -2 for
 * images and videos. It then either sets the drawable or asks Glide to load the APK icon or a
 * picture thumbnail. isArchive supplies the archive suffix test for both paths.
 */
package com.ralrilor.app.filemanager.misc;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.ApkFileLoader.ApkFileModel;

import java.io.File;

/**
 * 文件ITEM的ICON显示
 */
public class FileIcons {
    /**
     * Returns 0 for null or empty input. Otherwise the tests run from top to bottom, the first
     * match wins, and anything unmatched gets the unknown icon. Only the recording test lowercases
     * the string, so "clip.M4A" gets the record icon, while the other suffix tests are
     * case-sensitive.
     */
    @DrawableRes
    public static int getIconResource(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {


            // Exact, case-sensitive match on the literal "Folder", checked before any suffix test.
            if(mimeType.equals("Folder")){
                return R.drawable.icon_folder_logo;
            }

            // Image extensions are found anywhere in the string through contains, so "a.png.txt"
            // gets the photo icon before the text test runs.
            if (mimeType.contains(".jpg") || mimeType.contains(".jpeg")

                    || mimeType.contains(".png") || mimeType.contains(".gif")) {

                // 图像
                return R.drawable.icon_photo_logo;
            }else if(mimeType.toLowerCase().endsWith(".wav")
                    || mimeType.toLowerCase().endsWith(".amr")
                    || mimeType.toLowerCase().endsWith(".aac")
                    || mimeType.toLowerCase().endsWith(".3ga")
                    || mimeType.toLowerCase().endsWith(".m4a")){
                //录音
                return R.drawable.icon_record_logo;
            }else if(mimeType.endsWith(".mp3")){
                //音乐
                return R.drawable.icon_audio_logo;
            }else if(mimeType.endsWith(".txt")
                    ||mimeType.endsWith(".xml")
                    ||mimeType.endsWith(".log")
                    ||mimeType.endsWith(".js")
                    ||mimeType.endsWith(".html")
                    ||mimeType.endsWith(".htm")
                    ||mimeType.endsWith(".css")
                    ||mimeType.endsWith(".json")
                    ){
                //文本
                return R.drawable.icon_txt_logo;
            }else if(mimeType.endsWith(".xls")
                    ||mimeType.endsWith(".xlsx")
                    ){
                //excel
                return R.drawable.icon_excel_logo;
            }
            else if(mimeType.endsWith(".pdf")
                    ){
                //pdf
                return R.drawable.icon_pdf_logo;
            }
            else if(mimeType.endsWith(".doc")
                    || mimeType.endsWith(".docx")
                    ){
                //word
                return R.drawable.icon_word_logo;
            }
            else if(mimeType.endsWith(".ppt")
                    || mimeType.endsWith(".pptx")
                    ){
                //power point
                return R.drawable.icon_ppt_logo;
            }
            else if(mimeType.endsWith(".apk")){
                //apk
                return R.drawable.icon_apk;
            }
            else if(isArchive(mimeType)){
                //zip
                return R.drawable.icon_zip_logo;
            }

            return R.drawable.icon_unknown_logo;
        }
        // 0 is not a drawable id; it marks empty input.
        return 0;
    }

    /**
     * Returns 0 for an empty path, a missing file, or an existing file that no test matches, and a
     * directory wins before any type test. The markers -1 (APK) and -2 (image or video) tell
     * showFileIcon to load through Glide instead of setting a static drawable.
     */
    @DrawableRes
    private static int getIconResourceForFile(String path,boolean isUnzip) {

        if (!TextUtils.isEmpty(path)) {

            File file = new File(path);
            if(file.exists()){
                if(file.isDirectory()){
                    return R.drawable.icon_folder_logo;
                }
                // The tests below mix this mime type with path suffixes, and their order decides
                // which icon wins.
                String mimeType = FileUtils.getTypeForFile(file);


                if (mimeType.startsWith("audio") || mimeType.startsWith("application/ogg")) {
                    // Audio files whose lowercased path ends in a recording suffix get the record
                    // icon, and all other audio gets the audio icon.
                    if (path.toLowerCase().endsWith(".wav")
                            || path.toLowerCase().endsWith(".amr")
                            || path.toLowerCase().endsWith(".aac")
                            || path.toLowerCase().endsWith(".3ga")
                            || path.toLowerCase().endsWith(".m4a")) {
                        //录音
                        return R.drawable.icon_record_logo;
                    }
                    return R.drawable.icon_audio_logo;
                }else if(path.endsWith(".txt")
                        ||path.endsWith(".xml")
                        ||path.endsWith(".log")
                        ||path.endsWith(".js")
                        ||path.endsWith(".html")
                        ||path.endsWith(".htm")
                        ||path.endsWith(".css")
                        ||path.endsWith(".json")
                        ){
                    //文本
                    return R.drawable.icon_txt_logo;
                }else if(mimeType.startsWith("application/vnd.ms-excel")){
                    //excel
                    return R.drawable.icon_excel_logo;
                }
                else if(mimeType.startsWith("application/vnd.ms-powerpoint")){
                    //power point
                    return R.drawable.icon_ppt_logo;
                }
                else if(path.endsWith(".pdf")
                        ){
                    //pdf
                    return R.drawable.icon_pdf_logo;
                }
                else if(path.endsWith(".doc")
                        || path.endsWith(".docx")
                        ){
                    //word
                    return R.drawable.icon_word_logo;
                }
                else if(path.endsWith(".apk")){
                    //apk
                    return -1;
                }
                else if(mimeType.startsWith("video/")
                        ||mimeType.startsWith("image/")){
                    return -2;//图片 及 视频
                }else if(isArchive(path)){
                    //zip
                    if(isUnzip){
                        // isUnzip only affects archives; every other branch ignores it.
                        return R.drawable.icon_unzip_logo;
                    }
                    return R.drawable.icon_zip_logo;
                }

            }
        }
        // Reached for missing files and unmatched types, and showFileIcon turns this 0 into the
        // unknown icon.
        return 0;
    }

    /**
     * Does nothing for a null view, and otherwise always passes isUnzip as false.
     */
    public static void showFileIcon(ImageView iconView, String filePath) {
        if(iconView!=null){
            showFileIcon(iconView,filePath, false);
        }
    }

    /**
     * An empty path leaves the view showing whatever image it already had. The view must be
     * non-null here, unlike in the two-argument form.
     */
    public static void showFileIcon(ImageView iconView, String filePath, boolean isUnzip) {
        if (!TextUtils.isEmpty(filePath)) {
            int resId = getIconResourceForFile(filePath,isUnzip);
            // Positive values are drawable ids and are set directly. For -1, Glide loads an
            // ApkFileModel for the path; for -2, it loads the file itself and shows a 20% size
            // thumbnail first. Both show the unknown icon as placeholder and on error, and cache
            // the decoded result on disk.
            if (resId > 0) {
                iconView.setImageResource(resId);
            }else if(resId == -1){
                //APK
                GlideUtils.getGlideFromView(iconView)
                        .load(new ApkFileModel(filePath))
                        .placeholder(R.drawable.icon_unknown_logo)
                        .error(R.drawable.icon_unknown_logo)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(iconView);
            }else if(resId == -2){
                //PHOTO_AND_VIDEO
                GlideUtils.getGlideFromView(iconView)
                        .load(new File(filePath))
                        .thumbnail(0.2f)
                        .placeholder(R.drawable.icon_unknown_logo)
                        .error(R.drawable.icon_unknown_logo)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(iconView);
            }else {
                // Covers 0 and any other negative value, such as the result for a missing file.
                iconView.setImageResource(R.drawable.icon_unknown_logo);
            }
        }
    }


    /**
     * Case-sensitive suffix test with no dot required, so "backup.tar.gz" matches through "gz"
     * while "a.ZIP" matches nothing.
     */
    private static boolean isArchive(String path){
        for (String str: new String[]{
                "zip",
                "jar",
                "war",
                "gz",
                "tar",
                "rar",
                "bz2",
                "bzip2",
                "xz",
                "lzma",
                "pack200",
                "snappy-raw",
                "snappy-framed",
                "z",
                "lz4-block",
                "lz4-framed",
                "zstd",
                "deflate64",
                "deflate",
        }) {
            if(path.endsWith(str)){
                return true;
            }
        }
        return false;
    }

}
