/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.PDFView). The served fork
 * com.github.mhiew:android-pdf-viewer renders through native pdfium, which cannot load here. This plain
 * view renders no page: it reads the page count from the PDF file, keeps the current page and calls the
 * page change listener. Only the members PDFViewerActivity uses (plus the page count and page change
 * callback) are here.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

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
    private int currentPage;
    private OnPageChangeListener pageChangeListener;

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

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        if (page >= 0 && page < pageCount && page != currentPage) {
            currentPage = page;
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(currentPage, pageCount);
            }
        }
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
        private OnPageChangeListener onPageChangeListener;

        private Configurator(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        /** Counts the page objects of the file; a file that cannot be read has no pages. */
        public void load() {
            pageChangeListener = onPageChangeListener;
            currentPage = 0;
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
            if (pageCount > 0 && pageChangeListener != null) {
                pageChangeListener.onPageChanged(0, pageCount);
            }
        }
    }
}
