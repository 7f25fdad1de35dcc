/*
 * A FileFilter that accepts files whose extension is in a given list, and lets null and non-file
 * paths through so that a filtered directory listing still yields subfolders to descend into.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class ExtensionFilter implements FileFilter {

    //存储有效文件的后缀名的集合
    private List<String> extensions;

    //构造方法
    public ExtensionFilter(List extensions) {
        //将有效的文件后缀名的集合
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        //遇到目录返回true
        if (file == null || file.isFile() == false) {
            return true;
        }
        //有效后缀名的字符串
        //查找"."返回其下标
        String fileName = file.getName();

        String subfix = "";
        // The text after the last '.' is the extension, e.g. "a.b.jpg" gives "jpg"; a name with no
        // '.' uses the text after its last '?'. The lookup is case-sensitive.
        if (fileName.indexOf(".") > -1) {
            subfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        } else if (fileName.indexOf("?") > -1) {
            subfix = fileName.substring(fileName.lastIndexOf("?") + 1);
        }
        //判断集合是否包含该子字符串,包含返回true
        return extensions.contains(subfix);
    }
}
