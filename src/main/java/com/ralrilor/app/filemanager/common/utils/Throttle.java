/*
 * Rate-limits calls: tryPass() returns true and records the time only when intervalMillis has
 * passed since the last pass, so the first call always passes.
 */
package com.ralrilor.app.filemanager.common.utils;

public class Throttle {
    private long lastTriggerTime;

    private long intervalMillis;

    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public boolean tryPass() {
        if (System.currentTimeMillis() - lastTriggerTime < intervalMillis) {
            return false;
        }
        lastTriggerTime = System.currentTimeMillis();
        return true;
    }
}
