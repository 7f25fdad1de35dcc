/*
 * Scans device storage for cleanable files and also provides static helpers that delete, size,
 * read the rules asset and lock or unlock files. onStart resets scanLatch to eight counts, and
 * onHandleIntent starts one ScanTask per scan kind on the shared executor and then blocks on that
 * latch. Each task's publishResult stores its list on DApp, clears its running flag, counts the
 * latch down and posts an event; byte totals go to SharedPrefs either there or inside the scan
 * itself. The large, APK and cache scans merge FileScanner's index query with a folder walk that
 * the stop flags can cut short. Locking encrypts with AES-CTR and appends an HMAC-SHA256 tag, both
 * keyed from one vault key file; the in-progress rename lets ScanEncryptService repair runs that
 * were cut off.
 */
package com.ralrilor.app.filemanager.ui.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.cleaner.DuplicateFinder;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.FileScanner;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.misc.Md5Utils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.FileInfo;
import com.ralrilor.app.filemanager.prefs.SharedPrefs;
import com.ralrilor.app.filemanager.ui.activity.StorageScanActivity;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.ui.service.analysis.CategoryScanner;
import com.ralrilor.app.filemanager.ui.service.analysis.CleanGroup;
import com.ralrilor.app.filemanager.ui.service.analysis.CleanItem;
import com.ralrilor.app.filemanager.ui.service.analysis.FileGroup;
import com.ralrilor.app.filemanager.ui.service.analysis.ScannedFile;
import com.ralrilor.app.filemanager.ui.service.analysis.SystemCacheScanner;
import com.ralrilor.app.filemanager.ui.service.analysis.WeChatScanner;

import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs eight file scans in parallel when an intent arrives, stores each result list on DApp and
 * its byte total in SharedPrefs, and posts a scan-finish event per task.
 */
public class NativeScanService extends IntentService {
    /** The cleaning rules asset that getConfigLine and getConfigData read (SystemCacheScanner's format). */
    private static final String RULES_ASSET = "clean_rules.txt";
    /** Files of 10 MiB or more count as large, as in FileScanner.queryLargeFiles. */
    private static final long LARGE_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * A process-wide count of APK bytes that walkUnindexed adds to through addAPKFileSize.
     * getApkFiles sets it back to zero before a run, so after a run it holds only the bytes of the
     * unindexed APKs from that run. It is an AtomicLong, so additions from several threads are not
     * lost.
     */
    private static final AtomicLong apkFileSize = new AtomicLong();

    public static void addAPKFileSize(long size) {
        apkFileSize.addAndGet(size);
    }

    /** The stored totals are summed from their lists; only the APK counter is kept (getApkSize). */
    public static void addCacheFileSize(long size) {
    }

    public static void addLargeFileSize(long size) {
    }

    /** Deletes the file, or the folder with all it holds; "true" when nothing is left at the path. */
    public static String deleteFiles(String path) {
        File file = new File(path);
        deleteTree(file);
        // The result comes from checking the path after the walk, not from the delete calls, so a
        // folder that was only partly removed reports "false".
        return String.valueOf(!file.exists());
    }

    /**
     * Children go first because File.delete fails on a folder that is not empty. listFiles gives
     * null for a plain file or an unreadable folder, which ends the recursion there.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The chars of the rules asset from offset start, at most count of them; "" past its end. */
    public static String getConfigData(AssetManager assetManager, int start, int count) {
        String rules = readRules(assetManager);
        if (start >= rules.length()) {
            return "";
        }
        // start must not be negative. Example: with a 10-char asset, start 8 and count 5 give
        // substring(8, 10), which is 2 chars; start 10 gives "".
        return rules.substring(start, Math.min(rules.length(), start + count));
    }

    /** The length of the rules asset in chars, as text; "0" when it cannot be read. */
    public static String getConfigLine(AssetManager assetManager) {
        // A caller can read the asset in pieces: it asks for this length first and then asks
        // getConfigData for slices. Each call reads the whole asset again.
        return String.valueOf(readRules(assetManager).length());
    }

    /**
     * The asset is decoded as UTF-8 in 4096-char chunks. On an IOException the text read so far is
     * returned, which is empty when the asset cannot be opened.
     */
    private static String readRules(AssetManager assetManager) {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(assetManager.open(RULES_ASSET), "utf-8")) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /** Bytes of the file, or of everything in the folder, as text; "0" when nothing is there. */
    public static String getFileSize(String path) {
        return String.valueOf(sizeOf(new File(path)));
    }

    /**
     * listFiles is null for anything that is not a readable folder: a file adds its length and
     * anything else adds 0. Example: a folder holding files of 100 and 250 bytes plus an empty
     * subfolder sums to 350.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /** The PIN's hash kept in .pwdcache: SHA-256 of the app's salt and the PIN, in hex. */
    public static String getStoreKey(String pin) {
        // The same PIN always gives the same string because the prefix is fixed. SHA-256 is a
        // required MessageDigest algorithm, so the IllegalStateException path in digest is not
        // expected here.
        return Md5Utils.toHexString(digest("SHA-256", ("com.ralrilor.app.filemanager:" + pin).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts each locked file (".name.noxlck") back to "name" beside it ("name (1)" when that is
     * taken) and deletes the locked file. Keys: the given paths; false when it failed or no PIN is set.
     */
    public static Map pullFiles(String key, List paths) {
        // LinkedHashMap keeps the results in the order the paths were given.
        Map<String, Boolean> results = new LinkedHashMap<>();
        for (Object item : paths) {
            File locked = new File(String.valueOf(item));
            // The target name is chosen before decrypting, so an existing file is never
            // overwritten. Example: if "a.jpg" exists, the output becomes "a (1).jpg".
            File plain = freeName(new File(locked.getParent(), EncryptFileManager.getInstance().getDecryptedName(locked.getName())));
            // key is only checked for being non-empty; decryption itself uses the vault key. When
            // the key is empty or the name is not a locked name, unlock is never tried.
            boolean ok = !TextUtils.isEmpty(key) && EncryptFileManager.getInstance().isEncryptedName(locked.getName())
                    && unlock(locked, plain);
            // The locked file is removed only after a verified decrypt. On failure, plain is
            // deleted; because freeName picked a name that did not exist, this removes only what
            // unlock wrote, if anything.
            if (ok) {
                locked.delete();
            } else {
                plain.delete();
            }
            results.put(locked.getPath(), ok);
        }
        return results;
    }

    /**
     * Encrypts each file (a folder: the files in it) in place: "name" is renamed to ".name.noxenk"
     * while it is read (ScanEncryptService repairs from that name), the cipher text goes to
     * ".name.noxlck", then the plain copy is deleted. Keys: the locked path when it worked, else the
     * given path with false. Files already locked are left out.
     */
    public static Map pushFiles(String key, List paths) {
        Map<String, Boolean> results = new LinkedHashMap<>();
        for (Object item : paths) {
            // lockTree descends into folders and records only files, so a folder path never
            // appears as a key itself.
            lockTree(key, new File(String.valueOf(item)), results);
        }
        return results;
    }

    /** Decrypts a copy of each locked file to targetDir/name; keys: the given paths. */
    public static Map viewFiles(String key, List paths, String targetDir) {
        Map<String, Boolean> results = new LinkedHashMap<>();
        // Unlike pullFiles, the locked file is kept and the name is not made unique, so the copy
        // goes to targetDir under the decrypted name. A failed unlock leaves no file at that name.
        new File(targetDir).mkdirs();
        for (Object item : paths) {
            File locked = new File(String.valueOf(item));
            File plain = new File(targetDir, EncryptFileManager.getInstance().getDecryptedName(locked.getName()));
            // No locked-name check is made here; unlock rejects any file whose header or tag does
            // not match.
            boolean ok = !TextUtils.isEmpty(key) && unlock(locked, plain);
            if (!ok) {
                plain.delete();
            }
            results.put(locked.getPath(), ok);
        }
        return results;
    }

    /* Locked file: MAGIC, a random 16-byte IV, the AES-CTR cipher text, an HMAC-SHA256 of all before
     * it. Both keys come from the vault key, 32 random bytes kept in .bignox/.vaultkey, so the files
     * stay readable when the PIN is changed or reset. */
    private static final byte[] MAGIC = "NOXLCK01".getBytes(StandardCharsets.US_ASCII);
    /**
     * 16 is the AES block size, used as the CTR counter block; 32 is the length of an HMAC-SHA256
     * output.
     */
    private static final int IV_LENGTH = 16, TAG_LENGTH = 32;
    /**
     * The key is cached together with the path it was read from, so a change of the bignox folder
     * forces it to be read again.
     */
    private static byte[] vaultKey;
    private static String vaultKeyPath;

    /**
     * Folders are walked and are not recorded themselves. Files that already have a locked or
     * in-progress name are skipped and get no result entry at all.
     */
    private static void lockTree(String key, File file, Map<String, Boolean> results) {
        EncryptFileManager manager = EncryptFileManager.getInstance();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                lockTree(key, child, results);
            }
            return;
        }
        String name = file.getName();
        if (manager.isEncryptedName(name) || manager.isEncryptedEnkName(name)) {
            return;
        }
        // Example: "report.pdf" is renamed to ".report.pdf.noxenk" while it is encrypted into its
        // locked name, which is ".report.pdf.noxlck" per the comment on pushFiles.
        File inProgress = new File(file.getParent(), "." + name + ".noxenk");
        File locked = new File(file.getParent(), manager.toEncryptedName(name));
        // Nothing is touched unless the key is non-empty, the path is a regular file, neither
        // target name is taken and the rename succeeds; otherwise the file keeps its name and is
        // reported false.
        boolean ok = !TextUtils.isEmpty(key) && file.isFile() && !locked.exists() && !inProgress.exists()
                && file.renameTo(inProgress);
        // The .noxenk copy is deleted only after lock returns true. If the process dies before
        // that delete, both names exist, and ScanEncryptService then drops the locked copy and
        // restores the plain name. On failure, the partial cipher file is removed and the original
        // name is restored.
        if (ok) {
            ok = lock(inProgress, locked);
            if (ok) {
                inProgress.delete();
            } else {
                locked.delete();
                inProgress.renameTo(file);
            }
        }
        results.put(ok ? locked.getPath() : file.getPath(), ok);
    }

    /**
     * A fresh random IV per file keeps the CTR key stream different for every file under the same
     * key. The MAC covers the magic, the IV and all cipher text, but not the tag itself. Example:
     * a 1000-byte file becomes 8 + 16 + 1000 + 32 = 1056 bytes.
     */
    private static boolean lock(File plain, File locked) {
        try (InputStream in = new FileInputStream(plain); OutputStream out = new FileOutputStream(locked)) {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Mac mac = macFor();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(subKey("enc"), "AES"), new IvParameterSpec(iv));
            writeAndMac(out, mac, MAGIC, MAGIC.length);
            writeAndMac(out, mac, iv, iv.length);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Cipher.update can return null or an empty array; writeAndMac skips both, so the
                // file and the MAC always receive the same bytes.
                byte[] part = cipher.update(buffer, 0, n);
                writeAndMac(out, mac, part, part.length);
            }
            byte[] last = cipher.doFinal();
            writeAndMac(out, mac, last, last.length);
            out.write(mac.doFinal());
            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Checks the tag over the whole file first, then writes the plain text to plain. */
    private static boolean unlock(File locked, File plain) {
        // The body is everything before the trailing tag. Files shorter than 8 + 16 + 32 = 56
        // bytes are rejected before any read. Example: a 1056-byte file has a 1024-byte body, of
        // which 1000 bytes are cipher text.
        long bodyLength = locked.length() - TAG_LENGTH;
        if (!locked.isFile() || bodyLength < MAGIC.length + IV_LENGTH) {
            return false;
        }
        try {
            Mac mac = macFor();
            byte[] head = new byte[MAGIC.length + IV_LENGTH];
            byte[] tag = new byte[TAG_LENGTH];
            // The first pass only feeds the head and the cipher text to the MAC and writes
            // nothing, so a file with a wrong key or altered bytes never produces plain output.
            try (DataInputStream in = new DataInputStream(new FileInputStream(locked))) {
                in.readFully(head);
                mac.update(head);
                copy(in, null, mac, null, bodyLength - head.length);
                in.readFully(tag);
            }
            // The first 8 bytes must equal MAGIC and the stored tag must equal the computed one;
            // otherwise the result is false and plain is not created.
            if (!Arrays.equals(Arrays.copyOf(head, MAGIC.length), MAGIC) || !MessageDigest.isEqual(tag, mac.doFinal())) {
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // The IV is bytes 8 to 24 of the head, that is, the 16 bytes right after MAGIC.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(subKey("enc"), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(head, MAGIC.length, head.length)));
            // The second pass opens the file again, skips the head and decrypts the same number of
            // bytes that the first pass checked, leaving the tag unread.
            try (InputStream in = new FileInputStream(locked); OutputStream out = new FileOutputStream(plain)) {
                new DataInputStream(in).readFully(head);
                copy(in, out, null, cipher, bodyLength - head.length);
                out.write(cipher.doFinal());
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Moves count bytes from in through the mac and/or the cipher into out. */
    private static void copy(InputStream in, OutputStream out, Mac mac, Cipher cipher, long count) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        while (count > 0) {
            // The read size is capped at the buffer length, so the cast always fits an int. A
            // short read simply loops until count bytes have passed.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            // An early end means the file is shorter than its length said; unlock catches the
            // IOException and returns false.
            if (n == -1) {
                throw new IOException("locked file cut short");
            }
            count -= n;
            if (mac != null) {
                mac.update(buffer, 0, n);
            }
            // The calls here pass either a mac with no out and no cipher, or an out together with
            // a cipher, so cipher is set whenever out is.
            if (out != null) {
                out.write(cipher.update(buffer, 0, n));
            }
        }
    }

    private static void writeAndMac(OutputStream out, Mac mac, byte[] bytes, int length) throws IOException {
        if (bytes != null && length > 0) {
            out.write(bytes, 0, length);
            mac.update(bytes, 0, length);
        }
    }

    private static Mac macFor() throws GeneralSecurityException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(subKey("mac"), "HmacSHA256"));
        return mac;
    }

    /**
     * HMAC-SHA256 of the label "enc" or "mac", keyed by the vault key, gives two different 32-byte
     * keys. The "enc" key is used as a 256-bit AES key.
     */
    private static byte[] subKey(String use) throws GeneralSecurityException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(vaultKey(), "HmacSHA256"));
        return mac.doFinal(use.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * synchronized, so threads that arrive together share one key instead of each generating its
     * own. Only a file of exactly 32 bytes is read. Otherwise a random key is made, and it is
     * written to disk only when no file exists at the path.
     */
    private static synchronized byte[] vaultKey() throws IOException {
        File file = new File(EncryptFileManager.getInstance().getBignoxDir(), ".vaultkey");
        if (vaultKey == null || !file.getPath().equals(vaultKeyPath)) {
            vaultKeyPath = file.getPath();
            vaultKey = null;
            if (file.length() == 32) {
                vaultKey = new byte[32];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(vaultKey);
                }
            }
        }
        if (vaultKey == null) {
            vaultKey = new byte[32];
            new SecureRandom().nextBytes(vaultKey);
        }
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(vaultKey);
            }
        }
        return vaultKey;
    }

    /**
     * Each try builds on the original name. Example: "photo.jpg" becomes "photo (1).jpg", then
     * "photo (2).jpg". A name whose only dot is at index 0, or that has no dot, gets the suffix at
     * its end, as in ".nomedia (1)".
     */
    private static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParent(), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        return file;
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getApkSize() {
        return apkFileSize.get();
    }

    /** The path the folder walk of subGet*Files is at, or the root before it starts. */
    public String getScanPath() {
        // volatile, so other threads see the latest path written by the scan threads. All three
        // walks write to this one field, so it shows whichever walk wrote last.
        return scanPath;
    }

    public void setDefaultAPKFileSize(long size) {
        apkFileSize.set(size);
    }

    public void setDefaultCacheFileSize(long size) {
    }

    public void setDefaultLargeFileSize(long size) {
    }

    /**
     * No method in this class clears these flags, so once one is set, later walks of that kind
     * return at once.
     */
    public void stopAPKScan() {
        apkStopped = true;
    }

    public void stopCacheScan() {
        cacheStopped = true;
    }

    public void stopLargeScan() {
        largeStopped = true;
    }

    /**
     * The subGet*Files walks complete the MediaStore queries of FileScanner: they walk the folder
     * tree under path and list only the files the media scanner leaves out, those in hidden folders
     * (name starting with "."), in folders holding a .nomedia file, and under Android/data or
     * Android/obb. Each listed file's size is added to that kind's total.
     */
    public List subGetAPKFiles(String path) {
        return walkUnindexed(path, 1);
    }

    public List subGetCacheFiles(String path) {
        return walkUnindexed(path, 2);
    }

    public List subGetLargeFiles(String path) {
        return walkUnindexed(path, 0);
    }

    private volatile String scanPath = "";
    private volatile boolean largeStopped, apkStopped, cacheStopped;

    /** kind: 0 large files, 1 APKs, 2 app cache files. */
    private List<FileInfo> walkUnindexed(String root, int kind) {
        // The path is set to the root before the first folder is listed, so a reader sees the root
        // until the walk reaches its first child.
        scanPath = root;
        List<FileInfo> found = new ArrayList<>();
        walkUnindexed(new File(root), false, kind, found);
        return found;
    }

    private void walkUnindexed(File dir, boolean unindexed, int kind, List<FileInfo> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // The trailing "/" lets the folder "…/Android/data" itself match "/Android/data/". Once a
        // folder counts as unindexed, the flag is passed to every folder below it.
        String path = dir.getPath() + "/";
        unindexed = unindexed || dir.getName().startsWith(".") || new File(dir, ".nomedia").exists()
                || path.contains("/Android/data/") || path.contains("/Android/obb/");
        for (File child : children) {
            // The stop flag is checked before each child, and the check ends only this folder's
            // loop. Parent loops see the same flag on their next child and return as well.
            if ((kind == 0 && largeStopped) || (kind == 1 && apkStopped) || (kind == 2 && cacheStopped)) {
                return;
            }
            scanPath = child.getPath();
            if (child.isDirectory()) {
                walkUnindexed(child, unindexed, kind, found);
                continue;
            }
            long length = child.length();
            // Empty files are never listed. Large means at least 10,485,760 bytes. The APK suffix
            // check is case-sensitive. The cache pattern is matched against the full path.
            if (unindexed && length > 0
                    && ((kind == 0 && length >= LARGE_FILE_SIZE)
                    || (kind == 1 && child.getName().endsWith(".apk"))
                    || (kind == 2 && FileScanner.cachePathPattern.matcher(child.getPath()).matches()))) {
                FileInfo info = new FileInfo();
                info.setFileAbsolutePath(child.getPath());
                info.setFileName(child.getName());
                info.setFileSize(length);
                // lastModified is in milliseconds; dividing by 1000 stores seconds.
                info.setCreateTime(child.lastModified() / 1000);
                found.add(info);
                // Only APKs update a running counter; the large and cache totals are summed from
                // the published lists in publishResult.
                if (kind == 1) {
                    addAPKFileSize(length);
                }
            }
        }
    }

    public NativeScanService() {
        super("native_scan");
    }

    /**
     * With an unbounded queue, the pool does not grow past its 10 core threads, so the 15 is never
     * reached. The eight scan tasks fit in the core and all run at once.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque());

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference lets the activity call the stop methods and getScanPath; onDestroy
        // sets it back to null.
        StorageScanActivity.scanService = this;
        // From API 26 a background service has to run in the foreground, with a notification
        // on a channel (id 111).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("native_scan",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            startForeground(111, new Notification.Builder(this, "native_scan")
                    .setSmallIcon(android.R.drawable.ic_menu_search).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StorageScanActivity.scanService = null;
        // shutdown lets tasks already queued finish but accepts no new ones.
        stopAllScans();
        this.executor.shutdown();
    }

    @SuppressLint({"StaticFieldLeak"})
    private class ScanTask extends AsyncTask {
        private DApp app = DApp.getInstance();
        private Context context;
        private CountDownLatch latch;
        private List<DocumentInfo> results;
        private String taskName;

        public ScanTask(String name, Context mContext, CountDownLatch mLatch) {
            this.taskName = name;
            this.context = mContext;
            this.latch = mLatch;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task sets only its own flag. isScanning therefore stays true until each task
            // has cleared its own flag in publishResult.
            switch (this.taskName) {
                case "systemCacheFiles":
                    NativeScanService.this.systemCacheRunning = true;
                    break;
                case "largeFiles":
                    NativeScanService.this.largeRunning = true;
                    break;
                case "apkFiles":
                    NativeScanService.this.apkRunning = true;
                    break;
                case "duplicateFiles":
                    NativeScanService.this.duplicateRunning = true;
                    break;
                case "cacheFiles":
                    NativeScanService.this.cacheRunning = true;
                    break;
                case "wechatAppFiles":
                    NativeScanService.this.wechatRunning = true;
                    break;
                case "whatsAppFiles":
                    NativeScanService.this.whatsAppRunning = true;
                    break;
                case "lineAppFiles":
                    NativeScanService.this.lineRunning = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // This runs on an executor thread. onPostExecute then runs on the main thread, so the
            // DApp fields and running flags are written there.
            return runScan((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            publishResult((List) obj);
        }

        protected void publishResult(List<DocumentInfo> found) {
            super.onPostExecute(found);
            // info.size was refreshed from disk by filterWritable for the kinds it filters. The
            // system cache and app totals are not written here; getSystemCacheFiles and
            // scanAppFiles write them.
            long totalSize = 0;
            if (found != null) {
                for (DocumentInfo info : found) {
                    totalSize += info.size;
                }
            }
            // The task-to-field pairing below is what readers of DApp depend on. Each case counts
            // the latch down once, so eight finished tasks release onHandleIntent.
            switch (this.taskName) {
                case "systemCacheFiles":
                    this.app.systemCacheFiles = found;
                    this.latch.countDown();
                    NativeScanService.this.systemCacheRunning = false;
                    break;
                case "largeFiles":
                    this.app.largeFiles = found;
                    SharedPrefs.setLong(this.context, "pre_key_large_file_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.largeRunning = false;
                    break;
                case "apkFiles":
                    this.app.apkFiles = found;
                    // The APK total is the sum of the listed sizes.
                    SharedPrefs.setLong(this.context, "pre_key_apk_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.apkRunning = false;
                    break;
                case "duplicateFiles":
                    this.app.duplicateFiles = found;
                    SharedPrefs.setLong(this.context, "pre_key_repeat_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.duplicateRunning = false;
                    break;
                case "cacheFiles":
                    this.app.cacheFiles = found;
                    SharedPrefs.setLong(this.context, "pre_key_cache_space", Long.valueOf(totalSize));
                    this.latch.countDown();
                    NativeScanService.this.cacheRunning = false;
                    break;
                case "wechatAppFiles":
                    this.app.wechatFiles = found;
                    this.latch.countDown();
                    NativeScanService.this.wechatRunning = false;
                    break;
                case "whatsAppFiles":
                    this.app.whatsAppFiles = found;
                    this.latch.countDown();
                    NativeScanService.this.whatsAppRunning = false;
                    break;
                case "lineAppFiles":
                    this.app.lineFiles = found;
                    this.latch.countDown();
                    NativeScanService.this.lineRunning = false;
                    break;
                default:
                    break;
            }
            // The event is posted for every task name, including unknown ones, and carries the
            // name so that subscribers can tell which scan finished.
            org.greenrobot.eventbus.EventBus.getDefault().post(new CacheKey(FileCleanFragment.scanFinishEvent, this.taskName));
        }

        // Every kind except systemCacheFiles is passed through filterWritable. For the three
        // package scans, a null result (app not installed) stays null, so the DApp field is then
        // null rather than an empty list.
        protected List<DocumentInfo> runScan(String... strings) {
            switch (this.taskName) {
                case "systemCacheFiles":
                    this.results = NativeScanService.this.getSystemCacheFiles();
                    break;
                case "largeFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getLargeFiles());
                    this.results = NativeScanService.this.filterWritable(this.results);
                    break;
                case "apkFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getApkFiles());
                    this.results = NativeScanService.this.filterWritable(this.results);
                    break;
                case "duplicateFiles":
                    this.results = FileHelper.toDocumentInfos(DuplicateFinder.getInstance().removeFirstAndMerge(NativeScanService.this.getDuplicateFiles()));
                    this.results = NativeScanService.this.filterWritable(this.results);
                    break;
                case "cacheFiles":
                    this.results = FileHelper.toDocumentInfos(NativeScanService.this.getCacheFiles());
                    this.results = NativeScanService.this.filterWritable(this.results);
                    break;
                case "wechatAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("com.tencent.mm");
                    this.results = this.results == null ? null : NativeScanService.this.filterWritable(this.results);
                    break;
                case "whatsAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("com.whatsapp");
                    this.results = this.results == null ? null : NativeScanService.this.filterWritable(this.results);
                    break;
                case "lineAppFiles":
                    this.results = NativeScanService.this.scanAppFiles("jp.naver.line.android");
                    this.results = this.results == null ? null : NativeScanService.this.filterWritable(this.results);
                    break;
                default:
                    break;
            }
            return this.results;
        }
    }

    /**
     * Returns a new list and never null; a null input gives an empty list. Entries are kept only
     * if their path is non-empty, exists and is writable directly or through
     * FileOperationUtils.hasWriteAccess. The kept objects are changed in place: path, name,
     * modification time, size and fileType (1 for a folder, 0 otherwise) are read from disk again.
     */
    private List<DocumentInfo> filterWritable(List<DocumentInfo> list) {
        List<DocumentInfo> arrayList = new ArrayList<>();
        if (list != null) {
            for (DocumentInfo next : list) {
                if (!TextUtils.isEmpty(next.path)) {
                    File file2 = new File(next.path);
                    if (file2.exists() && (new File(next.path).canWrite() || FileOperationUtils.hasWriteAccess(new File(next.path), DApp.getInstance()))) {
                        next.path = file2.getPath();
                        next.displayName = file2.getName();
                        next.lastModified = file2.lastModified();
                        next.size = file2.length();
                        int i = 0;
                        if (file2.isDirectory()) {
                            i = 1;
                        }
                        next.fileType = i;
                        arrayList.add(next);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * startScanning comes before the query so the query has data to work with. The returned list
     * is the query's list with the confirmed walk hits appended.
     */
    public List<FileInfo> getLargeFiles() {
        setDefaultLargeFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryLargeFiles = FileScanner.getInstance().queryLargeFiles();
        List<FileInfo> files = subGetLargeFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < files.size(); index++) {
            FileInfo info = files.get(index);
            if (!FileScanner.getInstance().isExistingFile(info.getFileAbsolutePath())) {
                // Native hits whose file is gone are dropped. Stepping index back
                // keeps the element that shifts into this slot from being skipped.
                files.remove(index);
                index--;
            }
        }
        queryLargeFiles.addAll(files);
        return queryLargeFiles;
    }

    public List<FileInfo> getApkFiles() {
        // The counter is reset before the walk, so after the run it holds only this run's
        // unindexed APK bytes.
        setDefaultAPKFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryApkFiles = FileScanner.getInstance().queryApkFiles();
        List<FileInfo> subFiles = subGetAPKFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < subFiles.size(); index++) {
            FileInfo fileInfo = subFiles.get(index);
            if (!FileScanner.getInstance().isExistingFile(fileInfo.getFileAbsolutePath())) {
                subFiles.remove(index);
                index--;
            }
        }
        queryApkFiles.addAll(subFiles);
        return queryApkFiles;
    }

    /**
     * Same steps as getLargeFiles, using the cache query and the cache path pattern.
     */
    public List<FileInfo> getCacheFiles() {
        setDefaultCacheFileSize(0);
        FileScanner.getInstance().startScanning();
        List<FileInfo> queryCacheFiles = FileScanner.getInstance().queryCacheFiles();
        List<FileInfo> subFiles = subGetCacheFiles(Environment.getExternalStorageDirectory().getPath());
        for (int index = 0; index < subFiles.size(); index++) {
            FileInfo fileInfo = subFiles.get(index);
            if (!FileScanner.getInstance().isExistingFile(fileInfo.getFileAbsolutePath())) {
                subFiles.remove(index);
                index--;
            }
        }
        queryCacheFiles.addAll(subFiles);
        return queryCacheFiles;
    }

    public List<List<FileInfo>> getDuplicateFiles() {
        // The total is cleared first; the files are then grouped by size before findDuplicates
        // compares them.
        DuplicateFinder.getInstance().setTotalSize(0);
        FileScanner.getInstance().startScanning();
        return DuplicateFinder.getInstance().findDuplicates(FileScanner.getInstance().queryFilesGroupedBySize());
    }

    /**
     * A non-empty result must hold at least three entries, since the first three cacheSize values
     * go to three separate keys. An empty result leaves those keys unchanged.
     */
    public List<DocumentInfo> getSystemCacheFiles() {
        List<DocumentInfo> scanSystemCaches = SystemCacheScanner.scanSystemCaches(DApp.getInstance(), DApp.packageInfos);
        if (FileHelper.isNotEmpty(scanSystemCaches)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_systemcache_space", Long.valueOf(scanSystemCaches.get(0).cacheContent.cacheSize));
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_appuninstall_space", Long.valueOf(scanSystemCaches.get(1).cacheContent.cacheSize));
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_adtrash_space", Long.valueOf(scanSystemCaches.get(2).cacheContent.cacheSize));
        }
        return scanSystemCaches;
    }

    /**
     * A package that is not installed gives null, and its total is still written as 0. The total
     * adds up each CleanItem's own size, not the sizes of its files. Each DocumentInfo gets only
     * its path, and filterWritable fills in the rest later. A name that matches none of the three
     * packages gives null when not installed, or else an empty list with no total written.
     */
    public List<DocumentInfo> scanAppFiles(String packageName) {
        List<DocumentInfo> list = null;
        long appSize = 0;
        if (AppUtils.isAppInstalled(packageName)) {
            list = new ArrayList<>();
            List<CleanGroup> groups = null;
            if ("com.tencent.mm".equals(packageName)) {
                groups = WeChatScanner.createGroups();
            } else if ("com.whatsapp".equals(packageName)) {
                groups = CategoryScanner.loadCategories();
            } else if ("jp.naver.line.android".equals(packageName)) {
                groups = com.ralrilor.app.filemanager.ui.service.analysis.FileScanner.createGroups();
            }
            if (FileHelper.isNotEmpty(groups)) {
                for (CleanGroup next : groups) {
                    if (FileHelper.isNotEmpty(next.items)) {
                        for (CleanItem next2 : next.items) {
                            appSize += next2.getSize();
                            if (FileHelper.isNotEmpty(next2.getChildren())) {
                                for (FileGroup next3 : next2.getChildren()) {
                                    if (FileHelper.isNotEmpty(next3.getFiles())) {
                                        for (ScannedFile next4 : next3.getFiles()) {
                                            DocumentInfo documentInfo = new DocumentInfo();
                                            documentInfo.path = next4.getPath();
                                            list.add(documentInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if ("com.tencent.mm".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_wechatapp_space", Long.valueOf(appSize));
        } else if ("com.whatsapp".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_whatsapp_space", Long.valueOf(appSize));
        } else if ("jp.naver.line.android".equals(packageName)) {
            SharedPrefs.setLong(DApp.getInstance(), "pre_key_line_space", Long.valueOf(appSize));
        }
        return list;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // onHandleIntent runs on the IntentService worker thread. Because it blocks on the latch,
        // the service is not stopped until all eight tasks have counted down on the main thread.
        ScanTask scanTask = new ScanTask("systemCacheFiles", this, this.scanLatch);
        scanTask.executeOnExecutor(this.executor, new String[0]);
        new ScanTask("largeFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("apkFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("duplicateFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("cacheFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("wechatAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("whatsAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        new ScanTask("lineAppFiles", this, this.scanLatch).executeOnExecutor(this.executor, new String[0]);
        try {
            this.scanLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.systemCacheRunning = false;
            this.largeRunning = false;
            this.apkRunning = false;
            this.duplicateRunning = false;
            this.cacheRunning = false;
            this.wechatRunning = false;
            this.whatsAppRunning = false;
            this.lineRunning = false;
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // one count for each of the eight scan tasks
        this.scanLatch = new CountDownLatch(8);
        // super.onStart is what queues the intent for onHandleIntent. The flags start true, so the
        // first start is always handled.
        if (isScanning()) {
            super.onStart(intent, startId);
        }
    }

    /**
     * Only the three walks and FileScanner have stop hooks here; the duplicate, system cache and
     * package scans have no flag in this class.
     */
    public void stopAllScans() {
        stopLargeScan();
        stopAPKScan();
        stopCacheScan();
        FileScanner.getInstance().stopScanning();
    }

    /**
     * All running flags start true, so isScanning is true before any task has run. They are plain
     * fields, written on the main thread in onPreExecute and publishResult and in the interrupt
     * handler of onHandleIntent.
     */
    private boolean systemCacheRunning = true;
    private CountDownLatch scanLatch;
    private boolean largeRunning = true;
    private boolean apkRunning = true;
    private boolean duplicateRunning = true;
    private boolean cacheRunning = true;
    private boolean wechatRunning = true;
    private boolean whatsAppRunning = true;
    private boolean lineRunning = true;

    public boolean isScanning() {
        return this.systemCacheRunning || this.largeRunning || this.apkRunning || this.duplicateRunning || this.cacheRunning || this.wechatRunning || this.whatsAppRunning || this.lineRunning;
    }
}
