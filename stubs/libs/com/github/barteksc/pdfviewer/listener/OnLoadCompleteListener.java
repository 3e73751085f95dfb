/*
 * Stand-in for android-pdf-viewer (its renderer is native Android code that cannot load here).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
