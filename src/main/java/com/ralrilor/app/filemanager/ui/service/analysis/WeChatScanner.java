/*
 * Builds the cleaning result from a messaging app's per-user folder on external storage.
 * createGroups finds that folder with findUserFolder, then makes a safe-delete group with an empty
 * cache item and a chat-files group with image, video, audio and document items, each holding one
 * receive FileGroup. Each folder is read by scanDirectory with filtering off, and addFile turns
 * every non-directory file except .nomedia into a ScannedFile and adds its size to the item.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import android.content.Context;
import android.os.Environment;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class WeChatScanner {
    private static FileFilter filter = null;

    private static String findUserFolder(String rootPath) {
        // matches() requires the whole folder name to be exactly 32 lowercase letters or digits.
        Pattern md5 = Pattern.compile("([0-9a-z]{32})");
        File userFolder = new File(rootPath + "/tencent/MicroMsg/");
        String folderName = "";
        if (userFolder != null && userFolder.exists()) {
            File[] files = userFolder.listFiles();
            int current = 0;
            // Among matching subfolders, the one with the most entries wins; the strict > keeps
            // the first one on a tie, and a folder with no entries is never chosen. If none
            // qualifies, folderName is returned as initialised.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i] != null && md5.matcher(files[i].getName()).matches()) {
                    // found user folder
                    File[] imageFolders = files[i].listFiles();
                    if (imageFolders != null && imageFolders.length > current) {
                        folderName = files[i].getName();
                        current = imageFolders.length;
                    }
                }
            }
        }
        return folderName;
    }

    public static List<CleanGroup> createGroups() {
        Context context = DApp.getInstance();

        // Returns two groups in the order safe delete, then chat files; the cache item gets no
        // children and stays at size 0.
        List<CleanGroup> results = new ArrayList<>();
        // 1. 安全删除
        CleanGroup safeDelete = new CleanGroup();
        results.add(safeDelete);
        //  没有子层       CleanItem-> 安全删除 -> caches
        safeDelete.title = context.getString(R.string.safe_delete);
        safeDelete.items = new ArrayList<>();
        CleanItem caches = new CleanItem();
        caches.setTypeName("Cache");
        caches.setSize(0);
        caches.setTitle(context.getString(R.string.deepclean_type_caches));
        caches.setDescription(context.getString(R.string.deepclean_caches_des));
        safeDelete.items.add(caches);

        // 2. 微信
        CleanGroup chatFiles = new CleanGroup();
        results.add(chatFiles);
        chatFiles.title = DApp.getInstance().getString(R.string.chat_files);
        chatFiles.items = new ArrayList<>();

        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Every scan path below is built from this folder name, so all four items draw from the
        // same user folder.
        String userFolder = findUserFolder(rootPath);

        //image
        CleanItem image = new CleanItem();
        image.setTypeName("Image");
        image.setTitle(context.getString(R.string.image));
        image.setDescription(context.getString(R.string.deepclean_manage_des, image.getTitle()));
        chatFiles.items.add(image);

        List<FileGroup> images = new CopyOnWriteArrayList<>();
        image.setChildren(images);

        FileGroup imageReceive = new FileGroup();
        imageReceive.setName(context.getString(R.string.deepclean_type_receive));
        List<ScannedFile> imageReceiveFiles = new CopyOnWriteArrayList<>();
        imageReceive.setFiles(imageReceiveFiles);
        images.add(imageReceive);
        //微信图片路径 ==> /tencent/MicroMsg/" + userFolder + "/image
        //            ==> /tencent/MicroMsg/" + userFolder + "/image2
        scanDirectory(rootPath + "/tencent/MicroMsg/" + userFolder + "/image", false, image, imageReceiveFiles, true);
        // Both image folders feed the same receive list, so the item's size is the sum over the
        // two trees.
        scanDirectory(rootPath + "/tencent/MicroMsg/" + userFolder + "/image2", false, image, imageReceiveFiles, true);

        //视频文件 ⇒ /tencent/MicroMsg/" + userFolder + "/video
        CleanItem video = new CleanItem();
        video.setTypeName("Video");
        video.setTitle(context.getString(R.string.video));
        video.setDescription(context.getString(R.string.deepclean_manage_des, video.getTitle()));
        chatFiles.items.add(video);

        List<FileGroup> videos = new CopyOnWriteArrayList<>();
        video.setChildren(videos);

        FileGroup videoReceive = new FileGroup();
        videoReceive.setName(context.getString(R.string.deepclean_type_receive));
        List<ScannedFile> videoReceiveFiles = new CopyOnWriteArrayList<>();
        videoReceive.setFiles(videoReceiveFiles);
        videos.add(videoReceive);

        // The video, audio and image folders are walked recursively, with deep set to true.
        scanDirectory(rootPath + "/tencent/MicroMsg/" + userFolder + "/video", false, video, videoReceiveFiles, true);

        //音频  ⇒ /tencent/MicroMsg/" + userFolder + "/voice2
        CleanItem audio = new CleanItem();
        audio.setTypeName("Audio");
        audio.setTitle(context.getString(R.string.audio));
        audio.setDescription(context.getString(R.string.deepclean_manage_des, audio.getTitle()));
        chatFiles.items.add(audio);

        List<FileGroup> audios = new CopyOnWriteArrayList<>();
        audio.setChildren(audios);

        FileGroup audioReceive = new FileGroup();
        audioReceive.setName(context.getString(R.string.deepclean_type_receive));
        List<ScannedFile> audioReceiveFiles = new CopyOnWriteArrayList<>();
        audioReceive.setFiles(audioReceiveFiles);
        audios.add(audioReceive);

        scanDirectory(rootPath + "/tencent/MicroMsg/" + userFolder + "/voice2", false, audio, audioReceiveFiles, true);

        //Document  ⇒ /tencent/MicroMsg/" + userFolder + "/attachment
        CleanItem document = new CleanItem();
        document.setTypeName("Files");
        document.setTitle(context.getString(R.string.document));
        document.setDescription(context.getString(R.string.deepclean_manage_des, document.getTitle()));
        chatFiles.items.add(document);
        List<FileGroup> documents = new CopyOnWriteArrayList<>();
        document.setChildren(documents);

        FileGroup documentsReceive = new FileGroup();
        documentsReceive.setName(context.getString(R.string.deepclean_type_receive));
        List<ScannedFile> documentReceiveFiles = new CopyOnWriteArrayList<>();
        documentsReceive.setFiles(documentReceiveFiles);
        documents.add(documentsReceive);

        // Because deep is false, only files directly inside the attachment folder are collected
        // and its subfolders are skipped.
        scanDirectory(rootPath + "/tencent/MicroMsg/" + userFolder + "/attachment", false, document, documentReceiveFiles, false);
        return results;
    }

    //自增计数器用来做id
    private static volatile long idCounter = 0;

    //用来对文件下做sum
    private static void addFile(File file, CleanItem item, List<ScannedFile> items) {
        if (!file.isDirectory()) {
            // .nomedia files are skipped before an id is taken, so they neither use up an id nor
            // add to the size.
            if (".nomedia".equals(file.getName())) {
                return;
            }
            // This counter is separate from FileScanner's, so ids from the two scanners can
            // overlap.
            idCounter = idCounter + 1;
            ScannedFile scannedFile = new ScannedFile();
            scannedFile.setId(idCounter);
            String path = file.getPath();
            scannedFile.setPath(path);
            scannedFile.setLastModified(file.lastModified());
            scannedFile.setName(file.getName());
            scannedFile.setCategory(item.getTypeName());
            // Size text from NativeScanService is parsed with Long.valueOf, which throws on
            // non-numeric text; nothing here catches that, so it leaves createGroups.
            long size = Long.valueOf(NativeScanService.getFileSize(path));
            scannedFile.setSize(size);
            item.setSize(item.getSize() + size);
            items.add(scannedFile);
        }
    }

    public static FileFilter getFilter() {
        return filter;
    }

    //扫描文件夹
    protected static void scanDirectory(String folderPath,
                                        boolean hasFileFilter,
                                        CleanItem item,
                                        List<ScannedFile> items,
                                        boolean deep) {

        File dic = new File(folderPath);
        FileFilter ff = getFilter();
        // A missing path adds nothing, and a path that is a file is added directly when
        // hasFileFilter is false.
        if (dic.exists()) {
            if (dic.isDirectory()) {
                File[] allFiles = null;
                if (hasFileFilter) {//类型名称的过滤  检查filter里的所有文件并存入数组
                    allFiles = dic.listFiles(ff);
                } else {
                    allFiles = dic.listFiles();
                }
                // listFiles gives null for a folder that cannot be listed, and that folder is then
                // skipped.
                if (allFiles != null) {
                    for (File f : allFiles) {  //判断所有文件
                        if (f.isDirectory()) {
                            // Subfolders are visited only when deep is set; the same item and list
                            // are passed down, so sizes and entries accumulate across the whole
                            // tree.
                            if (deep) {
                                scanDirectory(f.getPath(), hasFileFilter, item, items, deep);
                            }
                        } else {//添加文件找到的每个文件
                            addFile(f, item, items);
                        }
                    }
                }
            } else {
                if (hasFileFilter) {
                    if (ff != null && ff.accept(dic)) { //判断是否通过过滤
                        addFile(dic, item, items);
                    }
                } else {
                    addFile(dic, item, items);
                }
            }
        }
    }
}
