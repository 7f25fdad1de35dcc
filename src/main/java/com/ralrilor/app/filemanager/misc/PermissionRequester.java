package com.ralrilor.app.filemanager.misc;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission request of the top activity. Arguments are permission groups
 * (PermissionConstants.STORAGE) or single permissions; the callback gets the granted list, or the
 * denied and denied-forever lists.
 */
public class PermissionRequester {

    private PermissionRequester() {
    }

    public static void request(PermissionUtils.FullCallback callback, String... permissions) {
        List<String> all = new ArrayList<>();
        for (String permission : permissions) {
            for (String p : PermissionConstants.getPermissions(permission)) {
                if (!all.contains(p)) {
                    all.add(p);
                }
            }
        }
        PermissionUtils.permission(all.toArray(new String[0])).callback(callback).request();
    }
}
