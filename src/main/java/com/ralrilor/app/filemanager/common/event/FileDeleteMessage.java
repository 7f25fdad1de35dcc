package com.ralrilor.app.filemanager.common.event;

/** Posted on EventBus after files were deleted, so storage figures are read again. */
public class FileDeleteMessage {
}
