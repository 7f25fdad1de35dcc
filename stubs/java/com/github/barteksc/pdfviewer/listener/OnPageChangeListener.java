/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.PDFView). The served fork
 * com.github.mhiew:android-pdf-viewer renders through native pdfium, which cannot load here. This plain
 * view renders no page: it reads the page count from the PDF file, keeps the current page and calls the
 * page change listener. Only the members PDFViewerActivity uses (plus the page count and page change
 * callback) are here.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
