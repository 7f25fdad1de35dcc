/*
 * Finds app cache, leftover and ad files on external storage by following rules that are read in
 * chunks from an asset config through NativeScanService. scanSystemCaches resets the static lists,
 * wires them into three DocumentInfo groups, then reads tab-separated rule lines: section lines
 * switch cacheType, pattern rules go to scanPatternRule, and plain path rules go to addCacheEntry.
 * addCacheEntry files each path under an installed-package entry, an uninstalled entry, or the
 * single ad entry. Afterwards, paths already listed as installed caches are removed from the
 * uninstalled list, and byte totals are summed per entry and per group.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.CacheInfo;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.SystemCacheInfo;
import com.ralrilor.app.filemanager.model.SystemCacheItemInfo;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/*
cacheType取值
0 缓存
1 应用
2 广告
3 其他
*/
public class SystemCacheScanner {
    /**
     * Section of the config currently being read; brule lines set it and addCacheEntry reads it to
     * decide where an entry goes.
     */
    private static int cacheType;
    private static String storagePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Map from package name to installed package info, supplied by the caller; a package absent
     * from it counts as uninstalled.
     */
    private static HashMap<String, PackageInfo> installedPackages;
    /**
     * These lists are static, replaced at the start of each scan, and only appended to during it.
     */
    private static List<SystemCacheItemInfo> cacheItems = new ArrayList<>();
    /**
     * Entries for packages not found in installedPackages; removeCachedFromUninstalled later drops
     * paths that also appear under cacheItems.
     */
    private static List<SystemCacheItemInfo> uninstalledItems = new ArrayList<>();
    /**
     * Holds at most one entry, to which every ad path is added.
     */
    private static List<SystemCacheItemInfo> adItems = new ArrayList<>();
    private static PackageManager packageManager;
    public static List<DocumentInfo> scanSystemCaches(Context context, HashMap<String, PackageInfo> packages) {
        installedPackages = packages;
        cacheType = 0;
        // These new lists are the very ones placed into the DocumentInfo groups below, so entries
        // added during the scan show up in the returned result.
        cacheItems = new ArrayList<>();
        uninstalledItems = new ArrayList<>();
        adItems = new ArrayList<>();

        packageManager = context.getPackageManager();

        List<DocumentInfo> cacheList = new ArrayList<>();

        DocumentInfo cache = new DocumentInfo();
        cache.cacheContent = new SystemCacheInfo();
        cache.cacheContent.cacheType = context.getString(R.string.app_cache);
        cache.cacheContent.cacheInfos = cacheItems;

        DocumentInfo uninstall = new DocumentInfo();
        uninstall.cacheContent = new SystemCacheInfo();
        uninstall.cacheContent.cacheType = context.getString(R.string.app_uninstall);
        uninstall.cacheContent.cacheInfos = uninstalledItems;

        DocumentInfo ad = new DocumentInfo();
        ad.cacheContent = new SystemCacheInfo();
        ad.cacheContent.cacheType = context.getString(R.string.ad_trash);
        ad.cacheContent.cacheInfos = adItems;

        cacheList.add(cache);
        cacheList.add(uninstall);
        cacheList.add(ad);

        boolean isRead = true;
        int bufLen = 0;
        int start = 0;
        String carried = "";
        try {
            String bufLenStr = NativeScanService.getConfigLine(context.getAssets());
            bufLen = Integer.parseInt(bufLenStr);

        } catch (Exception e) {
            // If the length cannot be read or parsed, bufLen stays 0, the loop never runs, and
            // three empty groups with size 0 are returned.
            e.printStackTrace();
        }
        while (start < bufLen) {
            // Chunks of 1000 are read; a line that crosses a chunk boundary is carried over and
            // read whole with the next chunk.
            String bufStr = carried + NativeScanService.getConfigData(context.getAssets(), start, 1000);
            start += 1000;
            // With bufLen 2500, chunks start at 0, 1000 and 2000; after the first two, the text
            // after the last newline is held back, and after the last chunk nothing is held back.
            // A chunk with no newline is carried whole, leaving nothing to parse in that round.
            carried = start < bufLen ? bufStr.substring(bufStr.lastIndexOf('\n') + 1) : "";
            bufStr = bufStr.substring(0, bufStr.length() - carried.length());
            InputStream in = new ByteArrayInputStream(bufStr.getBytes());
            InputStreamReader inputReader = null;
            BufferedReader br = null;
            try {
                inputReader = new InputStreamReader(in, "utf-8");
                br = new BufferedReader(inputReader);
                // 循环读取
                String line = "";
                // Once isRead is false, this loop stops after reading a single line, so later
                // chunks are still fetched but none of their lines are handled.
                while ((line = br.readLine()) != null && isRead) {
                    String[] strs = line.split("\t");
                    // A line with fewer than two fields is skipped; the rest of the chunk is
                    // still read.
                    if (2 > strs.length) {
                        continue;
                    }
                    // The markers "cache", "app" and "ad" select cacheType 0, 1 and 2 and move on
                    // to the next line; "other" sets 3 and stops further reading.
                    if (strs[0].equals("brule")) {
                        if (strs[1].equals("cache")) {
                            cacheType = 0;
                            continue;
                        } else if ("app".equals(strs[1])) {
                            cacheType = 1;
                            continue;
                        } else if ("ad".equals(strs[1])) {
                            cacheType = 2;
                            continue;
                        } else if ("other".equals(strs[1])) {
                            cacheType = 3;
                            isRead = false;
                        }
                    }
                    // A fifth field of "2" marks a pattern rule. Otherwise field 1 is a path below
                    // storagePath, and addCacheEntry reads fields 2 and 3 as the display name and
                    // package.
                    if (strs.length > 4 && "2".equals(strs[4])) {
                        scanPatternRule(cacheList, strs);
                    } else {
                        String path1 = storagePath + strs[1];
                        File f = new File(path1);
                        if (f.exists()) {
                            addCacheEntry(cacheList, strs, path1);
                        }
                    }
                }

                inputReader.close();
                br.close();
                in.close();

            } catch (Exception e) {
                // An exception ends processing of the current chunk only; the outer loop goes on
                // with the next chunk.
                e.printStackTrace();
            }
        }

        //去除未安装中与已安装重复的数据
        removeCachedFromUninstalled();

        //求和

        if (FileHelper.isNotEmpty(cacheList)) {
            // Sizes are rolled up twice: each entry's cacheItemSize is the sum of its paths, and
            // each group's cacheSize is the sum of its entries. For example, entries of 100+50 and
            // 30 give 150 and 30, and a group total of 180.
            for (DocumentInfo doc : cacheList) {
                SystemCacheInfo cacheInfo = doc.cacheContent;  //数据来源在addCacheEntry方法中添加
                long cacheSum = 0;
                for (SystemCacheItemInfo item : cacheInfo.cacheInfos) {
                    long cache_size = 0;
                    for (CacheInfo ca : item.cacheItemInfos) {
                        cache_size += ca.size;
                    }
                    item.cacheItemSize = cache_size;  //存入SystemCacheItemInfo对应属性  //变量存储item的size
                    cacheSum += cache_size;
                }
                cacheInfo.cacheSize = cacheSum;  //总大小     变量存储每个Content的sum和
            }
        }

        return cacheList;
    }

    //addCacheEntry添加进来的数据
    private static void removeCachedFromUninstalled() {

        // Each uninstalled path that also appears under any installed-cache entry is removed,
        // comparing paths only; j-- keeps the index on the element that slid into the removed
        // slot. An entry left empty is then dropped, and i-- keeps the following entry from being
        // skipped.
        for (int i = 0; i < uninstalledItems.size() && i >= 0; i++) {
            for (int j = 0; j < uninstalledItems.get(i).cacheItemInfos.size() && j >= 0; j++) {
                CacheInfo curCache = uninstalledItems.get(i).cacheItemInfos.get(j);
                boolean isContains = false;
                for (SystemCacheItemInfo item : cacheItems) {
                    for (CacheInfo cacheInfo : item.cacheItemInfos) {
                        if (curCache.path.equals(cacheInfo.path)) {
                            isContains = true;
                            uninstalledItems.get(i).cacheItemInfos.remove(j);
                            j--;
                            break;
                        }
                    }
                    if (isContains) {
                        break;
                    }
                }
            }
            if (uninstalledItems.get(i).cacheItemInfos.isEmpty()) {
                uninstalledItems.remove(i);
                i--;
            }

        }
    }

    /**
     * Field 1 is split on the literal "|||" into a base folder below storagePath, a segment, and
     * an optional third part used as a file pattern. The segment is always read, so the rule needs
     * at least one separator.
     */
    private static void scanPatternRule(List<DocumentInfo> cacheLists, String[] strs) {
        String path = strs[1];
        //缓存模式
        String[] path1 = path.split("\\|\\|\\|");
        File patternFile = new File(storagePath + path1[0]);
        if (patternFile.exists()) {
            int index = path1[1].indexOf("/");
            File[] patternFiles = patternFile.listFiles();
            if (index > -1) {
                String pattern = path1[1].substring(0, index);
                String eachPath = path1[1].substring(index);

                for (int i = 0; patternFiles != null && i < patternFiles.length; i++) {
                    if (patternFiles[i].isDirectory() && Pattern.matches(pattern, patternFiles[i].getName())) {
                        File currentFile = new File(patternFiles[i].getAbsolutePath() + eachPath);
                        if (currentFile.exists()) {
                            // Without a third part, the matched path itself is recorded; with one,
                            // each child of that folder is recorded if its absolute path fully
                            // matches the folder path plus "/" plus the third part.
                            if (path1.length < 3) {
                                addCacheEntry(cacheLists, strs, currentFile.getAbsolutePath());
                            } else if (currentFile.isDirectory()) {
                                scanMatchingFiles(currentFile.listFiles(), currentFile.getAbsolutePath() + "/" + path1[2], cacheLists, strs);
                            }
                        }
                    }
                }
            } else if (patternFiles != null) {
                // Without '/', the base folder's entries are matched against storagePath plus the
                // whole rule path used as the regex.
                scanMatchingFiles(patternFiles, storagePath + path, cacheLists, strs);
            }
        }

    }

    private static void addCacheEntry(List<DocumentInfo> cacheLists, String[] strs, String filePath) {
        // A path is recorded only when its size, parsed with Long.parseLong from
        // NativeScanService's text, is above 0; fields 2 and 3 of the rule are the display name
        // and the package name.
        String name = strs[2];
        String pack = strs[3];
        long size = Long.parseLong(NativeScanService.getFileSize(filePath));
        if (size > 0) {
            CacheInfo cache = new CacheInfo();
            cache.path = filePath;
            cache.size = size;
            List<SystemCacheItemInfo> items = cacheItems;
            // Sections 0 and 1 are split by install state, section 2 goes to the single ad entry,
            // and any other section records nothing.
            switch (cacheType) {
                case 0:
                case 1:
                    PackageInfo packageInfo = installedPackages.get(pack);
                    if (packageInfo != null) {
                        cache.cacheType = 0;
                        items = cacheItems;
                    } else {
                        cache.cacheType = 1;
                        items = uninstalledItems;
                    }
                    boolean p = false;
                    // Every entry with this package name is checked, and the path is added unless
                    // the same path with the same size is already there.
                    for (int i = 0; i < items.size(); i++) {
                        //判断该节点是否为当前处理的软件包
                        if (items.get(i).packageName.equals(pack)) {
                            List<CacheInfo> caches = items.get(i).cacheItemInfos;
                            if (caches == null) {
                                caches = new ArrayList<>();
                            }
                            if (!containsSameCache(caches, cache)) {
                                caches.add(cache);
                            }
                            //已找到对应节点
                            p = true;
                        }
                    }
                    // When no entry exists for this package yet, a new one is made, named by the
                    // installed app's label or, if the package is not installed, by the rule's
                    // name field.
                    if (!p) {
                        //未出现，创建新的节点
                        SystemCacheItemInfo cacheParent = new SystemCacheItemInfo();
                        // 添加类目信息
                        cacheParent.packageName = pack;
                        if (packageInfo != null) {    //是否安装  如果已安装用应用名，没安装则用规则中的名字
                            cacheParent.displayName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                        } else {
                            cacheParent.displayName = name;
                        }
                        List<CacheInfo> caches = new ArrayList<>();
                        caches.add(cache);
                        cacheParent.cacheItemInfos = caches;
                        items.add(cacheParent);
                    }

                    break;
                case 2:
                    cache.cacheType = 2;

                    SystemCacheItemInfo cacheAd;
                    // All ad paths share one entry with empty package and display names, which is
                    // created on first use.
                    if (FileHelper.isNotEmpty(adItems)) {
                        cacheAd = adItems.get(0);
                    } else {
                        cacheAd = new SystemCacheItemInfo();
                        adItems.add(cacheAd);
                        cacheAd.packageName = "";
                        cacheAd.displayName = "";
                    }
                    if (cacheAd.cacheItemInfos == null) {
                        cacheAd.cacheItemInfos = new ArrayList<>();
                    }
                    if (!containsSameCache(cacheAd.cacheItemInfos, cache)) {
                        cacheAd.cacheItemInfos.add(cache);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void scanMatchingFiles(File[] files, String path, List<DocumentInfo> cacheLists, String[] strs) {
        // Pattern.matches requires the whole absolute path to match, not just part of it.
        for (File child : files) {
            if (Pattern.matches(path, child.getAbsolutePath())) {
                addCacheEntry(cacheLists, strs, child.getAbsolutePath());
            }
        }
    }

    /**
     * A duplicate means the same path and the same size; the same path with a different size
     * counts as a new entry.
     */
    private static boolean containsSameCache(List<CacheInfo> caches, CacheInfo cache) {
        if (caches != null) {
            for (CacheInfo cacheInfo : caches) {
                if (cacheInfo.path.equals(cache.path) && cacheInfo.size == cache.size) {
                    return true;
                }
            }
        }
        return false;
    }


}
