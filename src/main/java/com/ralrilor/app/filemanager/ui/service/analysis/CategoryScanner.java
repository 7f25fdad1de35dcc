/*
 * Builds the tree of cleanable categories for the analysis screen and fills it by scanning fixed
 * chat-media folders under external storage. loadCategories returns two groups: a safe-delete
 * group holding one cache item, and a chat-files group holding five items. Each item owns one or
 * more FileGroup lists. collectFiles lists one folder and hands each regular file to collectFile,
 * which records it in the list and adds its size and a count to the owning CleanItem. All scanning
 * runs synchronously on the calling thread, so callers should expect file I/O for every folder.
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

public class CategoryScanner {

    /**
     * Creates a fresh tree on every call. The running size and count on each CleanItem start from
     * whatever the new item holds, so totals never carry over between calls. Only the file ids
     * keep growing across calls, through nextFileId. Image and video items get two file groups
     * each, received and sent. Audio and files also get two each. The database item gets one.
     */
    public static List<CleanGroup> loadCategories() {
        Context mContext = DApp.getInstance();
        List<CleanGroup> mGroups = new ArrayList<>();
        CleanGroup safeClean = new CleanGroup();
        mGroups.add(safeClean);
        safeClean.title = mContext.getString(R.string.safe_delete);
        safeClean.items = new ArrayList<>();

        //cache clean
        CleanItem cacheItem = new CleanItem();
        // The cache item gets an explicit size of 0, no children and no folder scan here; its size
        // has to be filled in by other code.
        cacheItem.setTypeName("Cache");
        cacheItem.setSize(0L);
        cacheItem.setTitle(mContext.getString(R.string.deepclean_type_caches));
        cacheItem.setDescription(mContext.getString(R.string.deepclean_caches_des));
        safeClean.items.add(cacheItem);


        CleanGroup chatFilesGroup = new CleanGroup();
        mGroups.add(chatFilesGroup);
        chatFilesGroup.title = DApp.getInstance().getString(R.string.chat_files);
        chatFilesGroup.items = new ArrayList<>();
        // Every scanned path is built by appending a fixed relative folder to this absolute root.
        // A folder that is missing on the device simply adds nothing.
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();


        //Image
        CleanItem imageItem = new CleanItem();
        imageItem.setTypeName("Image");
        imageItem.setTitle(mContext.getString(R.string.image));
        imageItem.setDescription(mContext.getString(R.string.deepclean_manage_des, imageItem.getTitle()));
        chatFilesGroup.items.add(imageItem);
        // Each item's group list and file lists are CopyOnWriteArrayList, so they can be iterated
        // while other code adds or removes entries without a ConcurrentModificationException.
        List<FileGroup> imageFileGroups = new CopyOnWriteArrayList<>();
        imageItem.setChildren(imageFileGroups);

        FileGroup imageReceive = new FileGroup();
        imageReceive.setName(mContext.getString(R.string.deepclean_type_receive));
        CopyOnWriteArrayList<ScannedFile> imageScannedFiles = new CopyOnWriteArrayList<>();
        imageReceive.setFiles(imageScannedFiles);
        imageFileGroups.add(imageReceive);
        // The received group collects from several sibling folders into one list. Each call adds
        // to the same imageItem totals, so the item's size covers all four folders plus the sent
        // folders below.
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Images", true, imageItem, imageScannedFiles);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Animated Gifs", true, imageItem, imageScannedFiles);
        collectFiles(externalPath + "/WhatsApp/Media/WallPaper", true, imageItem, imageScannedFiles);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Profile Photos", true, imageItem, imageScannedFiles);

        FileGroup imageSend = new FileGroup();
        imageSend.setName(mContext.getString(R.string.deepclean_type_sent));
        CopyOnWriteArrayList<ScannedFile> imageSendFiles = new CopyOnWriteArrayList<>();
        imageSend.setFiles(imageSendFiles);
        imageFileGroups.add(imageSend);
        // The sent files live in a Sent subfolder of the received folders. collectFiles skips
        // subdirectories, so those files are counted only once, here, and not again in the
        // received group.
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Images/Sent", true, imageItem, imageSendFiles);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent", true, imageItem, imageSendFiles);


        //Video
        CleanItem videoItem = new CleanItem();
        videoItem.setTypeName("Video");
        videoItem.setTitle(mContext.getString(R.string.video));
        videoItem.setDescription(mContext.getString(R.string.deepclean_manage_des, videoItem.getTitle()));
        chatFilesGroup.items.add(videoItem);
        List<FileGroup> videoFileGroups = new CopyOnWriteArrayList<>();
        videoItem.setChildren(videoFileGroups);

        FileGroup videoReceive = new FileGroup();
        videoReceive.setName(mContext.getString(R.string.deepclean_type_receive));
        CopyOnWriteArrayList<ScannedFile> videoReceiveFiles = new CopyOnWriteArrayList<>();
        videoReceive.setFiles(videoReceiveFiles);
        videoFileGroups.add(videoReceive);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Video", true, videoItem, videoReceiveFiles);

        FileGroup videoSend = new FileGroup();
        videoSend.setName(mContext.getString(R.string.deepclean_type_sent));
        CopyOnWriteArrayList<ScannedFile> videoSentFiles = new CopyOnWriteArrayList<>();
        videoSend.setFiles(videoSentFiles);
        videoFileGroups.add(videoSend);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Video/Sent", true, videoItem, videoSentFiles);


        //Audio
        CleanItem audioItem = new CleanItem();
        audioItem.setTypeName("Audio");
        audioItem.setTitle(mContext.getString(R.string.audio));
        audioItem.setDescription("");
        chatFilesGroup.items.add(audioItem);
        List<FileGroup> audioFileGroups = new CopyOnWriteArrayList<>();
        audioItem.setChildren(audioFileGroups);

        FileGroup audioReceive = new FileGroup();
        audioReceive.setName("");
        CopyOnWriteArrayList<ScannedFile> audioReceiveFiles = new CopyOnWriteArrayList<>();
        audioReceive.setFiles(audioReceiveFiles);
        audioFileGroups.add(audioReceive);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Audio", true, audioItem, audioReceiveFiles);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Voice Notes", true, audioItem, audioReceiveFiles);

        FileGroup audioSend = new FileGroup();
        audioSend.setName("");
        CopyOnWriteArrayList<ScannedFile> audioSentFiles = new CopyOnWriteArrayList<>();
        audioSend.setFiles(audioSentFiles);
        audioFileGroups.add(audioSend);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Audio/Sent", true, audioItem, audioSentFiles);


        //Files
        CleanItem documentItem = new CleanItem();
        documentItem.setTypeName("Files");
        documentItem.setTitle("");
        documentItem.setDescription("");
        chatFilesGroup.items.add(documentItem);
        List<FileGroup> docFileGroups = new CopyOnWriteArrayList<>();
        documentItem.setChildren(docFileGroups);

        FileGroup docReceive = new FileGroup();
        docReceive.setName("");
        CopyOnWriteArrayList<ScannedFile> docReceiveFiles = new CopyOnWriteArrayList<>();
        docReceive.setFiles(docReceiveFiles);
        docFileGroups.add(docReceive);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Documents", true, documentItem, docReceiveFiles);

        FileGroup docSend = new FileGroup();
        docSend.setName("");
        CopyOnWriteArrayList<ScannedFile> docSendFiles = new CopyOnWriteArrayList<>();
        docSend.setFiles(docSendFiles);
        docFileGroups.add(docSend);
        collectFiles(externalPath + "/WhatsApp/Media/WhatsApp Documents/Sent", true, documentItem, docSendFiles);


        //数据库
        CleanItem databasItem = new CleanItem();
        databasItem.setTypeName("DataBases");
        databasItem.setTitle("");
        databasItem.setDescription("");
        List<FileGroup> databaseFileGroups = new CopyOnWriteArrayList<>();
        databasItem.setChildren(databaseFileGroups);

        FileGroup databases = new FileGroup();
        databases.setName("");
        CopyOnWriteArrayList<ScannedFile> databaseScannedFiles = new CopyOnWriteArrayList<>();
        databases.setFiles(databaseScannedFiles);
        databaseFileGroups.add(databases);
        // With isFilter false every regular file in the folder is taken, whatever its extension.
        // The media-type list is bypassed for databases.
        collectFiles(externalPath + "/WhatsApp/Databases", false, databasItem, databaseScannedFiles);
        // The item is added after its scan, unlike the others, but it still ends up last in the
        // chat-files list.
        chatFilesGroup.items.add(databasItem);

        return mGroups;
    }

    /**
     * Shared counter for ScannedFile ids. It is pre-incremented, so the first file ever collected
     * gets id 1, and ids keep rising across repeated loadCategories calls in the same process.
     */
    private static volatile long nextFileId = 0;

    /**
     * Records one regular file. A path that does not exist or is a directory is ignored silently.
     * Besides filling the list, it mutates parent: kind counts the files added and size
     * accumulates their bytes. For example, two files of 100 and 250 bytes leave kind +2 and size
     * +350.
     */
    private static void collectFile(File file, CleanItem parent, List<ScannedFile> list) {
        if (file.exists() && !file.isDirectory()) {
            ScannedFile scannedFile = new ScannedFile();
            String path = file.getPath();
            // Ids are unique only within this process run, since the counter starts at 0 again on
            // each launch.
            scannedFile.setId(++nextFileId);
            scannedFile.setPath(path);
            scannedFile.setLastModified(file.lastModified());
            scannedFile.setName(file.getName());
            // Each file is tagged with its item's type name, such as "Image" or "DataBases", not
            // with the group (received or sent) it lands in.
            scannedFile.setCategory(parent.getTypeName());
            // The size comes from NativeScanService instead of File.length(); the total in the
            // next lines uses this same value.
            long res = Long.valueOf(NativeScanService.getFileSize(path));
            scannedFile.setSize(res);
            parent.setKind(parent.getKind() + 1);
            parent.setSize(res + parent.getSize());
            list.add(scannedFile);
        }
    }

    /**
     * Scans one level only. If dirPath is a directory, its direct children are listed (filtered by
     * extension when isFilter is true) and each non-directory is collected. Otherwise the path
     * itself is passed to collectFile, which drops it unless it is an existing file.
     */
    private static void collectFiles(String dirPath, boolean isFilter, CleanItem parent, List<ScannedFile> list) {
        File dir = new File(dirPath);
        FileFilter filter = new FileFilter() {
            // One list serves every category, so an image folder will also accept an .mp4 or a
            // .pdf found in it. Matching is exact and case-sensitive: "photo.JPG" is rejected.
            private final List<String> mediaType = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", //image
                    "3gp", "mp4", "mkv", //video
                    "aac", "m4a", "amr", "mp3", "opus", "3gp", //audio
                    "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx" //doc
            );

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                // The extension is whatever follows the last dot in the whole path. "a/b/c.jpg"
                // gives "jpg". A name with no dot, such as "a/b/c", makes lastIndexOf return -1,
                // so the whole path is compared and almost never matches.
                String type = filePath.substring(filePath.lastIndexOf(".") + 1);
                return mediaType.contains(type);
            }
        };
        if (dir.isDirectory()) {
            File[] files;
            if (isFilter) {
                files = dir.listFiles(filter);
            } else {
                files = dir.listFiles();
            }
            // listFiles returns null when the folder cannot be read, so an unreadable folder adds
            // nothing instead of failing.
            if (files != null) {
                for (File file : files) {
                    // Subfolders are skipped both here and by collectFile. Without the isFilter
                    // path, this also keeps folders whose names end in a listed extension out of
                    // the results.
                    if (!file.isDirectory()) {
                        collectFile(file, parent, list);
                    }
                }
            }
        } else {
            collectFile(dir, parent, list);
        }
    }
}
