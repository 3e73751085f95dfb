/*
 * Stand-in for android-pdf-viewer (its renderer is native Android code that cannot load here):
 * the page handle is accepted but not drawn.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
