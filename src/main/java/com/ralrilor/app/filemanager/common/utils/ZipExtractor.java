package com.ralrilor.app.filemanager.common.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Lazy singleton: the holder class, and so the one instance, is only initialised when getInstance
 * is first called.
 */
public class ZipExtractor {

    private ZipExtractor() {
    }

    public static ZipExtractor getInstance() {
        return ZipExtractor.SingletonHolder.INSTANCE;
    }


    /**
     * Returns true only if every entry is processed without an exception. Any failure is printed
     * and gives false, and files already written are left on disk.
     */
    private boolean extract(String zipPath, String installPath) {
        boolean result = false;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(zipPath)));
            // The factory picks the archive format from the stream's first bytes and needs
            // mark/reset, which BufferedInputStream provides.
            ArchiveInputStream archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(bis);
            ArchiveEntry entry = null;

            while ((entry = archiveInputStream.getNextEntry()) != null) {
                // Entries whose data this format cannot read are skipped and do not count as a
                // failure.
                if (!archiveInputStream.canReadEntryData(entry)) {
                    continue;
                }
                String fileName = installPath + File.separator + entry.getName();
                // With the trailing separator in the check below, a sibling such as "out2" does
                // not pass for "out".
                File file = new File(fileName);
                // skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(new File(installPath).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory()) {
                        // One directory that cannot be created aborts the whole extraction.
                        if (!file.mkdirs())
                            throw new IOException("failed to create directory " + file);
                    }
                    continue;
                }
                File parent = file.getParentFile();
                if (!parent.isDirectory())
                    if (!parent.mkdirs()) throw new IOException(" failed to create directory " + parent);

                // An existing file at this path is overwritten.
                OutputStream outputFile = new FileOutputStream(file.getPath());
                // The archive stream ends at the current entry's boundary, so only this entry's
                // bytes are copied.
                IOUtils.copy(archiveInputStream, outputFile);
                outputFile.flush();
                outputFile.close();
            }
            archiveInputStream.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArchiveException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public boolean unzip(String zipFile, String outputPath) {
        Log.i("SRLog", "zipFile:"+zipFile);

        Log.i("SRLog", "outputPath:"+outputPath);
        return extract(zipFile, outputPath);
    }

    private static class SingletonHolder {
        private static final ZipExtractor INSTANCE = new ZipExtractor();
    }
}
