package com.ralrilor.app.filemanager.misc;

import android.content.Context;

/**
 * Document access helper the application keeps for its lifetime (DApp.getDocumentHelper()).
 */
public class DocumentHelper {
    private final Context context;

    public DocumentHelper(Context context) {
        this.context = context.getApplicationContext();
    }
}
