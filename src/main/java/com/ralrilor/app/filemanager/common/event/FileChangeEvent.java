package com.ralrilor.app.filemanager.common.event;

/** Posted on EventBus when a file is opened from its properties dialog. */
public class FileChangeEvent {
}
