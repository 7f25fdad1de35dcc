/*
 * Stand-in for com.blankj:utilcode's SizeUtils (see Utils): dp to pixels.
 */
package com.blankj.utilcode.util;

public final class SizeUtils {
    private SizeUtils() {
    }

    public static int dp2px(float dpValue) {
        return ConvertUtils.dp2px(dpValue);
    }
}
