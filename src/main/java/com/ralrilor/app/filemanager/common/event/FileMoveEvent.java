package com.ralrilor.app.filemanager.common.event;

import java.util.Map;

/** Posted on EventBus after a move or copy: each source path mapped to its new path. */
public class FileMoveEvent {
    public final Map<String, String> pathMap;

    public FileMoveEvent(Map<String, String> pathMap) {
        this.pathMap = pathMap;
    }
}
