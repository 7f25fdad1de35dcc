package com.ralrilor.app.filemanager.misc;

/**
 * Every exception passed to handle stops here; it never throws, so callers carry on.
 */
public class ErrorHandler {

    public static void handle(Exception e) {
        // Errors are currently ignored.
    }

}
