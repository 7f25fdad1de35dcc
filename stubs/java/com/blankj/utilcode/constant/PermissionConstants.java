/*
 * Stand-in for com.blankj:utilcode's PermissionConstants (see Utils): permission groups and their
 * permissions.
 */
package com.blankj.utilcode.constant;

import android.Manifest;

/**
 * Has only storage and contacts groups; utilcode also defines camera, location and others.
 */
public final class PermissionConstants {
    public static final String STORAGE = "android.permission-group.STORAGE";
    public static final String CONTACTS = "android.permission-group.CONTACTS";

    private PermissionConstants() {
    }

    public static String[] getPermissions(String group) {
        switch (group) {
            case STORAGE:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case CONTACTS:
                return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
            default:
                return new String[]{group};
        }
    }
}
