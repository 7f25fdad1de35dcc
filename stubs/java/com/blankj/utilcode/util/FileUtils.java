/*
 * Stand-in for com.blankj:utilcode's FileUtils (see Utils): file name of a path and the total
 * length of a folder's files.
 */
package com.blankj.utilcode.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int i = filePath.lastIndexOf(File.separatorChar);
        return i == -1 ? filePath : filePath.substring(i + 1);
    }

    public static long getDirLength(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return -1;
        }
        long len = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                len += file.isDirectory() ? Math.max(getDirLength(file), 0) : file.length();
            }
        }
        return len;
    }
}
