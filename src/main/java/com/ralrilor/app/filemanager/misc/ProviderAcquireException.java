package com.ralrilor.app.filemanager.misc;

/**
 * A content provider could not be acquired for an authority.
 */
public class ProviderAcquireException extends Exception {
    public ProviderAcquireException(String message) {
        super(message);
    }
}
