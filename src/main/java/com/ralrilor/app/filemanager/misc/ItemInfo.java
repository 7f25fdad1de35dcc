/*
 * Holds one list entry: an integer type fixed at construction, an optional title that only a
 * constructor can set, and a mime type and path set afterwards, each reading as null until
 * assigned.
 */
package com.ralrilor.app.filemanager.misc;

public class ItemInfo {

    private int type;
    private String title;
    private  String mimeType;
    private String path;

    public ItemInfo(int type){
        this.type = type;
    }
    public ItemInfo(int type, String title){
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setMimeType(String mimeType){
        this.mimeType = mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

}
