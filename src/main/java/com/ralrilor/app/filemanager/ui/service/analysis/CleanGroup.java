/*
 * One titled section of a cleaning result, holding its CleanItem entries; enabled starts out true.
 */
package com.ralrilor.app.filemanager.ui.service.analysis;

import java.io.Serializable;
import java.util.List;

public class CleanGroup implements Serializable{
    /**
     * 分组的类型
     */
    public String title;

    public boolean enabled = true;  //是否有效

    /**
     * 每个分组下边对应的数据
     */
    public List<CleanItem> items;
}
