/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.PDFView). The served fork
 * com.github.mhiew:android-pdf-viewer renders through native pdfium, which cannot load here. This plain
 * view renders no page: it reads the page count from the PDF file. Only the members PDFViewerActivity
 * uses (plus the page count) are here.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public int getPageCount() {
        return pageCount;
    }

    private InputStream open(Uri uri, File file) throws IOException {
        if (file != null) {
            return new FileInputStream(file);
        }
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContext().getContentResolver().openInputStream(uri);
    }

    public class Configurator {
        private final Uri uri;
        private final File file;

        private Configurator(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        /** Counts the page objects of the file; a file that cannot be read has no pages. */
        public void load() {
            pageCount = 0;
            try (InputStream in = open(uri, file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                Matcher matcher = PAGE.matcher(new String(bytes.toByteArray(), "ISO-8859-1"));
                while (matcher.find()) {
                    pageCount++;
                }
            } catch (IOException | RuntimeException e) {
                pageCount = 0;
            }
        }
    }
}
