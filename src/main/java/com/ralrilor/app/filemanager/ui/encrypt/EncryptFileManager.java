/*
 * Keeps the encrypted-file vault's state as JSON files under a .bignox folder: encrypted-file
 * records, a password record (stored key, email, first-run flag) and a list of interrupted source
 * paths. The folder sits in external storage when it is mounted, otherwise in the app's files
 * directory. Records and the password bean are cached in static fields; getters load them from
 * disk on demand, and every mutator rewrites the matching cache file in full with Gson.
 * getInstance must run before any path method, since it sets the context used as the fallback
 * storage root.
 */
package com.ralrilor.app.filemanager.ui.encrypt;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.cleaner.util.FileDeleter;
import com.ralrilor.app.filemanager.model.EncryptFileBean;
import com.ralrilor.app.filemanager.model.EncryptPwdBean;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EncryptFileManager {
    /**
     * Set by every getInstance call; getStorageDir falls back to this context's files directory.
     */
    private static Context context;
    private EncryptFileManager() {
    }

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and class
     * loading makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static EncryptFileManager instance = new EncryptFileManager();
    }

    public static EncryptFileManager getInstance() {
        context = DApp.getInstance();
        return SingletonHolder.instance;
    }

    /**
     * With an unbounded queue, tasks beyond the five core threads wait in the queue instead of
     * starting extra threads; idle threads above the core count time out after two seconds.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 15,
            2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    /**
     * In-memory copy of the encrypted-file records; an empty list makes getEncryptFiles reload
     * from disk, and mutators replace it with the list they write.
     */
    public static List<EncryptFileBean> fileBeans = new ArrayList<>();
    /**
     * Cached password record; null until a getter reads the cache file or a setter creates one.
     */
    public static EncryptPwdBean pwdBean;


    /**
     * Appends a newline after each line, so a one-line file "a" gives "a\n"; on any failure,
     * including a missing file, it returns what was read so far, often the empty string.
     */
    public static String readFile(File file) {
        StringBuilder returnString = new StringBuilder();
        try (BufferedReader fIn = new BufferedReader(new InputStreamReader(
                new FileInputStream(file)))) {
            String line = "";
            while (true) {

                line = fIn.readLine();
                if (line != null) {
                    returnString.append(line).append("\n");
                } else {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return returnString.toString();
    }


    private void writeFile(String content, File file) {
        try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
            // Encodes with the platform default charset, the same one the InputStreamReader in
            // readFile decodes with.
            fos.write(content.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getPwdCacheFile() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(File.separator);
        pathBuilder.append(".bignox");
        pathBuilder.append(File.separator);

        pathBuilder.append(".pwdcache");

        // Resolves to the storage root plus /.bignox/.pwdcache; only the parent folder is created
        // here, and the file itself appears on the first write.
        File filePath = new File(getStorageDir(), pathBuilder.toString());
        /**
         * if parent dir does not exist, then create it
         */
        if (filePath != null && !filePath.getParentFile().exists()) {
            filePath.getParentFile().mkdirs();
        }
        return filePath;
    }

    private File getEncryptCacheFile() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(File.separator);
        pathBuilder.append(".bignox");
        pathBuilder.append(File.separator);

        pathBuilder.append(".encryptcache");

        // Same layout as the password file, ending in /.bignox/.encryptcache.
        File filePath = new File(getStorageDir(), pathBuilder.toString());
        /**
         * if parent dir does not exist, then create it
         */
        if (filePath != null && !filePath.getParentFile().exists()) {
            filePath.getParentFile().mkdirs();
        }
        return filePath;
    }


    private File getInterruptCacheFile() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(File.separator);
        pathBuilder.append(".bignox");
        pathBuilder.append(File.separator);
        pathBuilder.append(".encryptinterrupt");

        // Same layout, ending in /.bignox/.encryptinterrupt.
        File filePath = new File(getStorageDir(), pathBuilder.toString());
        /**
         * if parent dir does not exist, then create it
         */
        if (filePath != null && !filePath.getParentFile().exists()) {
            filePath.getParentFile().mkdirs();
        }
        return filePath;
    }

    private File getStorageDir() {
        File fileRoot;
        try {
            // If the storage-state query throws, the internal files directory is used just as when
            // storage is unmounted.
            if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                fileRoot = android.os.Environment.getExternalStorageDirectory();
            } else {
                fileRoot = context.getFilesDir();
            }
        } catch (Exception e) {
            fileRoot = context.getFilesDir();
        }
        return fileRoot;
    }

    /**
     * 替换文件路径的前缀
     */
    public void replaceFilePathPrefix(String fromPrefix, String toPrefix) {
        // Either prefix empty means nothing is rewritten.
        if (TextUtils.isEmpty(fromPrefix) || TextUtils.isEmpty(toPrefix)) {
            return;
        }
        // This is the shared cached list, so beans are renamed in place even before the write
        // below.
        List<EncryptFileBean> list = getEncryptFiles();
        if (list == null || list.size() <= 0) {
            return;
        }
        boolean needUpdate = false;
        for (EncryptFileBean bean : list) {
            if (TextUtils.isEmpty(bean.getFilePath())) {
                continue;
            }
            String filePath = bean.getFilePath();
            try {
                if (filePath.startsWith(fromPrefix)) {
                    needUpdate = true;
                    // Example: fromPrefix "/a", toPrefix "/b" and path "/a/x.txt" give "/b/x.txt"
                    // with file name "x.txt".
                    String toFilePath = toPrefix + filePath.substring(fromPrefix.length());
                    bean.setFilePath(toFilePath);
                    bean.setFileName(new File(toFilePath).getName());
                }
            } catch (Exception e) {
            }
        }
        // The cache file is rewritten only when at least one path changed.
        if (needUpdate) {
            fileBeans = list;
            writeFile(new Gson().toJson(fileBeans), getEncryptCacheFile());
        }
    }

    public synchronized void addEncryptFiles(List<EncryptFileBean> encryptFileBeans) {
        if (encryptFileBeans != null && encryptFileBeans.size() > 0) {
            // getEncryptFiles returns the shared list itself, so the additions below land in
            // fileBeans directly.
            List<EncryptFileBean> cacheEncryptFiles = getEncryptFiles();
            List<EncryptFileBean> needAddFilesList = new ArrayList<>();
            for (EncryptFileBean bean : encryptFileBeans) {
                // Deduplication relies on EncryptFileBean's equals and only compares against
                // cached records, not among the incoming beans.
                if (!cacheEncryptFiles.contains(bean)) {
                    needAddFilesList.add(bean);
                }
            }
            cacheEncryptFiles.addAll(needAddFilesList);
            fileBeans = cacheEncryptFiles;
            writeFile(new Gson().toJson(fileBeans), getEncryptCacheFile());
        }
    }

    public synchronized void setFirstIn(boolean isFirstIn) {
        if (pwdBean == null) {
            pwdBean = new EncryptPwdBean();
        }
        // Creates an empty record if none is cached, then rewrites the whole password file from
        // that record.
        pwdBean.setFirstIn(isFirstIn);
        writeFile(new Gson().toJson(pwdBean), getPwdCacheFile());
    }

    public boolean checkPassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        // Compares the key NativeScanService.getStoreKey derives from the input with the stored
        // key; an empty input is rejected before any key is derived.
        String md5Pwd = NativeScanService.getStoreKey(pwd);
        String cachePwd = getPwd();
        return TextUtils.equals(md5Pwd, cachePwd);
    }

    public void deleteTmpDir() {
        File tmpDir = new File(getBignoxDir(), "/tmp/");
        if (tmpDir != null && tmpDir.exists()) {
            FileDeleter.deleteRecursively(tmpDir);
        }
    }

    public synchronized void setPwd(String pwd) {
        if (pwdBean == null) {
            pwdBean = new EncryptPwdBean();
        }
        // An empty password is stored as "", which makes hasPwd return false; otherwise only the
        // derived key is written.
        pwdBean.setPwd(TextUtils.isEmpty(pwd) ? "" : NativeScanService.getStoreKey(pwd));
        writeFile(new Gson().toJson(pwdBean), getPwdCacheFile());
    }

    public void removeEncryptFiles(List<String> sourceFiles) {
        if (sourceFiles == null || sourceFiles.size() <= 0) {
            return;
        }
        List<EncryptFileBean> cacheEncryptFiles = getEncryptFiles();

        if (cacheEncryptFiles == null || cacheEncryptFiles.size() <= 0) {
            return;
        }

        // Matches are collected first and removed after the loop, because removing while iterating
        // the list would throw ConcurrentModificationException.
        List<EncryptFileBean> tmpStorage = new ArrayList<>();
        for (EncryptFileBean cache : cacheEncryptFiles) {
            String path = cache.getFilePath();
            if (!TextUtils.isEmpty(path) && sourceFiles.contains(path)) {
                tmpStorage.add(cache);
            }
        }
        cacheEncryptFiles.removeAll(tmpStorage);
        fileBeans = cacheEncryptFiles;
        if (fileBeans != null) {
            writeFile(new Gson().toJson(fileBeans), getEncryptCacheFile());
        } else {
            writeFile("", getEncryptCacheFile());
        }
    }

    public List<EncryptFileBean> getEncryptFiles() {
        // Reloads only when nothing is cached; an empty or unreadable file makes Gson return null,
        // which becomes a new empty list below.
        if (fileBeans == null || fileBeans.size() == 0) {
            String cache = readFile(getEncryptCacheFile());
            fileBeans = new Gson().fromJson(cache, new TypeToken<List<EncryptFileBean>>() {
            }.getType());

            if (fileBeans != null) {
                // Drops records whose file no longer exists; for example three records with one
                // deleted file leave two and trigger a rewrite, while no change means no write.
                List<EncryptFileBean> existList = new ArrayList<>();
                for (int j = 0; j < fileBeans.size(); j++) {
                    String path = fileBeans.get(j).getFilePath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            existList.add(fileBeans.get(j));
                        }
                    }
                }
                if (existList.size() != fileBeans.size()) {
                    // clear and addAll keep the same list object that callers may already hold.
                    fileBeans.clear();
                    fileBeans.addAll(existList);

                    writeFile(new Gson().toJson(fileBeans), getEncryptCacheFile());
                }
            }
        }
        if (fileBeans == null) {
            fileBeans = new ArrayList<>();
        }

        return fileBeans;
    }

    public synchronized void setEmail(String email) {
        if (pwdBean == null) {
            pwdBean = new EncryptPwdBean();
        }
        pwdBean.setEmail(email);
        writeFile(new Gson().toJson(pwdBean), getPwdCacheFile());
    }

    public synchronized void addInterruptFiles(List<String> sourceFiles) {
        if (sourceFiles != null && sourceFiles.size() > 0) {
            List<String> cacheInterruptFiles = getInterruptFiles();
            // With no cached entries the argument list is written as given, duplicates included;
            // otherwise only paths not yet cached are appended.
            if (cacheInterruptFiles != null && cacheInterruptFiles.size() > 0) {
                List<String> needAddFilesList = new ArrayList<>();
                for (String newFile : sourceFiles) {
                    if (!cacheInterruptFiles.contains(newFile)) {
                        needAddFilesList.add(newFile);
                    }
                }
                cacheInterruptFiles.addAll(needAddFilesList);

                writeFile(new Gson().toJson(cacheInterruptFiles), getInterruptCacheFile());
            } else {
                writeFile(new Gson().toJson(sourceFiles), getInterruptCacheFile());
            }

        }
    }

    /** The folder viewFiles decrypts copies into, the one getTmpPath and deleteTmpDir use. */
    public String getDecryptDir() {
        return getBignoxDir() + "/tmp/";
    }

    public String getTmpPath(String encryptedFilepath) {
        if (TextUtils.isEmpty(encryptedFilepath)) {
            // An empty path is returned unchanged. Example: "/x/.a.txt.noxlck" maps to the .bignox
            // path plus "/tmp/a.txt".
            return encryptedFilepath;
        }
        String fileName = new File(encryptedFilepath).getName();
        String decryptedName = getDecryptedName(fileName);
        return getDecryptDir() + decryptedName;
    }

    public List<String> getInterruptFiles() {
        String cache = readFile(getInterruptCacheFile());

        if (!TextUtils.isEmpty(cache)) {
            return new Gson().fromJson(cache, new TypeToken<List<String>>() {
            }.getType());
        }

        // Null rather than an empty list when the file is missing or empty, as after
        // clearInterrupt.
        return null;
    }

    public synchronized void removeInterruptFiles(List<String> sourceFiles) {
        if (sourceFiles != null && sourceFiles.size() > 0) {
            List<String> cacheInterruptFiles = getInterruptFiles();
            if (cacheInterruptFiles != null && cacheInterruptFiles.size() > 0) {
                List<String> needRemoveList = new ArrayList<>();
                for (String newFile : sourceFiles) {
                    if (cacheInterruptFiles.contains(newFile)) {
                        needRemoveList.add(newFile);
                    }
                }
                cacheInterruptFiles.removeAll(needRemoveList);
                writeFile(new Gson().toJson(cacheInterruptFiles), getInterruptCacheFile());
            }
        }
    }

    public String getDecryptedName(String encryptedName) {
        if (isEncryptedName(encryptedName)) {
            // Drops the leading dot and the last ".noxlck": ".photo.jpg.noxlck" gives "photo.jpg".
            return encryptedName.substring(1, encryptedName.lastIndexOf(".noxlck"));
        } else {
            return encryptedName;
        }
    }

    public synchronized void clearInterrupt() {
        // An empty file makes getInterruptFiles return null.
        writeFile("", getInterruptCacheFile());
    }

    public boolean hasPwd() {
        return !TextUtils.isEmpty(getPwd());
    }

    public boolean isEncryptedName(String fileName) {
        return !TextUtils.isEmpty(fileName) && fileName.startsWith(".") && fileName.endsWith(".noxlck");
    }

    public synchronized String getPwd() {
        // Re-reads whenever the cached key is empty; if the file is empty too, Gson yields null
        // and "" is returned.
        if (pwdBean == null || TextUtils.isEmpty(pwdBean.getPwd())) {
            String cache = readFile(getPwdCacheFile());
            pwdBean = new Gson().fromJson(cache, EncryptPwdBean.class);
        }
        return pwdBean != null ? pwdBean.getPwd() : "";
    }

    public boolean isEncryptedEnkName(String fileName) {
        return !TextUtils.isEmpty(fileName) && fileName.startsWith(".") && fileName.endsWith(".noxenk");
    }

    public synchronized String getEmail() {
        // Same reload rule as getPwd, keyed on an empty email.
        if (pwdBean == null || TextUtils.isEmpty(pwdBean.getEmail())) {
            String cache = readFile(getPwdCacheFile());
            pwdBean = new Gson().fromJson(cache, EncryptPwdBean.class);
        }
        return pwdBean != null ? pwdBean.getEmail() : "";
    }

    public String toEncryptedName(String fileName) {
        if (!isEncryptedName(fileName)) {
            // "photo.jpg" becomes ".photo.jpg.noxlck"; a name already in that form comes back
            // unchanged, so repeated calls add nothing.
            return "." + fileName + ".noxlck";
        } else {
            return fileName;
        }
    }

    public synchronized boolean isFirstIn() {
        // Reads the file only when no record is cached; without a cache file the answer defaults
        // to true.
        if (pwdBean == null) {
            String cache = readFile(getPwdCacheFile());
            pwdBean = new Gson().fromJson(cache, EncryptPwdBean.class);
        }
        return pwdBean != null ? pwdBean.isFirstIn() : true;
    }

    public String getBignoxDir() {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(File.separator);
        pathBuilder.append(".bignox");

        // Only the storage root is created if missing; the .bignox folder itself is created by the
        // cache-file getters as their parent directory.
        File filePath = new File(getStorageDir(), pathBuilder.toString());
        /**
         * if parent dir does not exist, then create it
         */
        if (filePath != null && !filePath.getParentFile().exists()) {
            filePath.getParentFile().mkdirs();
        }
        return filePath.getAbsolutePath();
    }
}
