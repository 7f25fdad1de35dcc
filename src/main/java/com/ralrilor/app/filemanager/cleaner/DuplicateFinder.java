/*
 * Finds duplicate files among candidate groups keyed by size, and turns duplicate groups into one
 * flat list of extra copies. findDuplicates hashes each group's first file with MD5, then walks
 * the rest of the group. A file joins the group on an equal file name or an equal hash. The sizes
 * of every file in each kept group are added to totalSize, which grows across calls until
 * setTotalSize resets it. The walk stops early once the common FileScanner reports it is no longer
 * scanning. removeFirstAndMerge keeps one file per group by dropping each group's head.
 */
package com.ralrilor.app.filemanager.cleaner;

import com.ralrilor.app.filemanager.common.utils.FileScanner;
import com.ralrilor.app.filemanager.misc.Md5Utils;
import com.ralrilor.app.filemanager.model.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DuplicateFinder
{
  private long totalSize = 0L;
  
  private DuplicateFinder() {}
  
  public static DuplicateFinder getInstance()
  {
    return InstanceHolder.INSTANCE;
  }
  
  /**
   * Drops the head of each non-empty inner group and joins the rest, so groups [a,b,c] and [d,e]
   * give [b,c,e]. The caller's inner lists are changed in place, and a null or empty outer list
   * gives an empty result.
   */
  public List<FileInfo> removeFirstAndMerge(List<List<FileInfo>> paramList)
  {
    ArrayList merged = new ArrayList();
    if ((paramList != null) && (paramList.size() > 0))
    {
      Iterator groupIterator = paramList.iterator();
      while (groupIterator.hasNext())
      {
        paramList = (List)groupIterator.next();
        if ((paramList != null) && (paramList.size() > 0))
        {
          paramList.remove(0);
          merged.addAll(paramList);
        }
      }
    }
    return merged;
  }
  
  // For each entry, groups the files whose name or content hash matches the entry's first file;
  // only groups with at least two files are returned
  public List findDuplicates(Map<Long, List<FileInfo>> filesBySize)
  {
    List duplicateGroups = new CopyOnWriteArrayList();
    for (List<FileInfo> candidates : filesBySize.values())
    {
      if ((candidates != null) && (candidates.size() > 1))
      {
        FileInfo firstInfo = candidates.get(0);
        firstInfo.getFileSize();
        String firstName = firstInfo.getFileName();
        String firstHash = "";
        File firstFile = new File(firstInfo.getFileAbsolutePath());
        // If the first file is missing or cannot be read, firstHash stays empty, so the other
        // files can join only by matching name.
        if ((firstFile != null) && (firstFile.exists()))
        {
          try
          {
            FileInputStream inputStream = new FileInputStream(firstFile);
            String hash = Md5Utils.md5Stream(inputStream, false);
            // md5Stream gives null where the read fails.
            if (hash != null) {
              firstHash = hash;
            }
            inputStream.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        List group = new CopyOnWriteArrayList();
        group.add(firstInfo);
        for (int i = 1; i < candidates.size(); i++)
        {
          // Checked before each candidate, so a stopped scan returns only the groups already
          // finished and drops the group in progress.
          if (!FileScanner.getInstance().isScanning()) {
            return duplicateGroups;
          }
          FileInfo otherInfo = candidates.get(i);
          if ((firstName != null) && (firstName.equals(otherInfo.getFileName())))
          {
            group.add(otherInfo);
          }
          else
          {
            File otherFile = new File(otherInfo.getFileAbsolutePath());
            if ((otherFile != null) && (otherFile.exists()))
            {
              String otherHash = "";
              try
              {
                FileInputStream inputStream = new FileInputStream(otherFile);
                otherHash = Md5Utils.md5Stream(inputStream, false);
                inputStream.close();
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              // The empty check keeps two failed reads from counting as equal hashes.
              if ((!"".equals(otherHash)) && (firstHash.equals(otherHash))) {
                group.add(otherInfo);
              }
            }
          }
        }
        if ((group != null) && (group.size() > 1))
        {
          duplicateGroups.add(group);
          // The first file is counted too, so a group of three 4 MB files adds 12 MB.
          for (FileInfo groupInfo : (List<FileInfo>)group) {
            this.totalSize += groupInfo.getFileSize();
          }
        }
      }
    }
    return duplicateGroups;
  }
  
  public void setTotalSize(long totalSize)
  {
    this.totalSize = totalSize;
  }
  
  /**
   * The instance is built when getInstance first touches this holder, through JVM class
   * initialization.
   */
  private static class InstanceHolder
  {
    private static final DuplicateFinder INSTANCE = new DuplicateFinder();
  }
}
