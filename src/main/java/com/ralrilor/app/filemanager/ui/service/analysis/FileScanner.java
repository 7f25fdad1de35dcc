/*
 * Builds the cleaning result for one messaging app's storage folders. createGroups makes a
 * safe-delete group with an empty cache item, and a chat-files group with image, audio and
 * document items that each hold one receive FileGroup. scanDirectory walks the folders and hands
 * each file to addFile, which makes a ScannedFile and adds its size to the item. The active filter
 * is a static field that scanDirectory reads on every call, including recursive ones, so
 * createGroups sets it before each scan that relies on it.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FileScanner {
    /**
     * Shared by every scan; it is set through setFilter and read by scanDirectory on each call, so
     * a scan uses whichever filter was set last.
     */
    private static FileFilter filter = null;
    protected static final FileFilter numericNameFilter = new FileFilter() {
        // Matches names made only of digits with an optional leading + or -, e.g. "12345" or
        // "-42", but not "12.jpg".
        private final Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");

        @Override
        public boolean accept(File file) {
            // Directories pass so that listFiles keeps them and scanDirectory can descend into
            // them.
            if (file == null || file.isFile() == false) {
                return true;
            }
            String fileName = file.getName();
            return pattern.matcher(fileName).matches();
        }
    };

    protected static final FileFilter imageFilter = new ExtensionFilter(
            //使用Arrays工具类
            Arrays.asList("jpeg", "jpg", "png", "bmp", "gif")
    );

    protected static final FileFilter documentFilter = new ExtensionFilter(
            Arrays.asList(new String[]{"doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx", "thumb", "zip"})
    );

    protected static final FileFilter audioFilter = new ExtensionFilter(
            Arrays.asList(new String[]{"3gp", "mp3", "amr", "opus", "aac"})
    );

    //自增计数器用来做id
    private static volatile long idCounter = 0;

    //用来对文件下做sum
    private static void addFile(File file, CleanItem item, List<ScannedFile> items) {
        // Directories are ignored here, so only non-directory paths become entries. The size comes
        // from NativeScanService as a string and is parsed with Long.valueOf, which throws on
        // non-numeric text.
        if (!file.isDirectory()) {
            // Ids come from this static counter and are never reset, so they keep rising across
            // scans and across createGroups calls.
            idCounter = idCounter + 1;
            ScannedFile scannedFile = new ScannedFile();
            scannedFile.setId(idCounter);
            String path = file.getPath();
            scannedFile.setLastModified(file.lastModified());
            scannedFile.setName(file.getName());
            scannedFile.setPath(path);
            scannedFile.setCategory(item.getTypeName());
            long size = Long.valueOf(NativeScanService.getFileSize(path));
            scannedFile.setSize(size);
            // The item's size is a running sum: files of 300 and 700 bytes added to an item at 0
            // leave it at 1000.
            item.setSize(item.getSize() + size);
            items.add(scannedFile);
        }
    }

    public static void setFilter(FileFilter f) {
        filter = f;
    }

    public static FileFilter getFilter() {
        return filter;
    }


    //扫描文件夹
    protected static void scanDirectory(
            String folderPath,
            boolean hasFileFilter,
            CleanItem item,
            List<ScannedFile> items,
            boolean deep) {

        File dic = new File(folderPath);
        FileFilter ff = getFilter();
        // A missing path adds nothing. When the path is a file, it is added only if the filter
        // accepts it while hasFileFilter is set; with a null filter it is skipped.
        if (dic.exists()) {
            if (dic.isDirectory()) {
                File[] allFiles = null;
                if (hasFileFilter) {
                    // File.listFiles treats a null filter as accepting everything, and the filters
                    // here accept directories, so subfolders survive filtering and are descended
                    // into when deep is set.
                    allFiles = dic.listFiles(ff);
                } else {
                    allFiles = dic.listFiles();
                }
                if (allFiles != null) {
                    for (File f : allFiles) {  //判断所有文件
                        if (f.isDirectory()) {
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
                    if (ff != null && ff.accept(dic)) {
                        addFile(dic, item, items);
                    }
                } else {
                    addFile(dic, item, items);
                }
            }
        }
    }

    public static List<CleanGroup> createGroups() {
        Context context = DApp.getInstance();

        // The returned list holds two groups in the order safe delete, then chat files; the cache
        // item gets no children and stays at size 0.
        List<CleanGroup> results = new ArrayList<>();
        // 1. 安全删除
        CleanGroup safeDelete = new CleanGroup();
        results.add(safeDelete);

        safeDelete.title = context.getString(R.string.safe_delete);
        safeDelete.items = new ArrayList<>();
        CleanItem caches = new CleanItem();
        caches.setTypeName("Cache");
        caches.setSize(0);
        caches.setTitle(context.getString(R.string.deepclean_type_caches));
        caches.setDescription(context.getString(R.string.deepclean_caches_des));
        safeDelete.items.add(caches);

        // 2. 聊天文件
        CleanGroup chatFiles = new CleanGroup();
        results.add(chatFiles);
        chatFiles.title = DApp.getInstance().getString(R.string.chat_files);
        chatFiles.items = new ArrayList<>();

        // External storage root from which every scanned path below is built.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        //图片文件路径  ==> /Android/data/jp.naver.line.android/storage/mo/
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

        // Received images are gathered in two passes over the same folder: digit-only names first,
        // then names with an image extension. The passes pick disjoint files, since a digit-only
        // name has no '.' or '?' and so no extension for ExtensionFilter to match.
        FileScanner.setFilter(numericNameFilter);
        scanDirectory(rootPath + "/Android/data/jp.naver.line.android/storage/mo/", true, image, imageReceiveFiles, true);

        /**
         * 图片类型过滤文件
         */
        FileScanner.setFilter(imageFilter);
        scanDirectory(rootPath + "/Android/data/jp.naver.line.android/storage/mo/", true, image, imageReceiveFiles, true);
        // The second folder is scanned with the image filter still set, adding to the same receive
        // list and item size.
        scanDirectory(rootPath + "/Android/data/jp.naver.line.android/storage/toyboximg/", true, image, imageReceiveFiles, true);

        //音频文件路径 ==> /Android/data/jp.naver.line.android/storage/mo/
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
        // Audio comes only from the first folder and is selected by extension.
        FileScanner.setFilter(audioFilter);
        scanDirectory(rootPath + "/Android/data/jp.naver.line.android/storage/mo/", true, audio, audioReceiveFiles, true);

        //Document : 需要根据文件后缀名判断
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

        // The document filter stays as the shared filter after createGroups returns.
        FileScanner.setFilter(documentFilter);
        scanDirectory(rootPath + "/Android/data/jp.naver.line.android/storage/mo/", true, document, documentReceiveFiles, true);
        return results;
    }
}
