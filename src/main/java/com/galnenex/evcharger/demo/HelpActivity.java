/*
 * Displays a help PDF bundled in the app's assets using the pdfviewer library's PDFView, with
 * vertical scrolling and a scroll handle. As the user moves through it, the title shows the help
 * title and the current page out of the total.
 */
package com.galnenex.evcharger.demo;

import android.app.Activity;
import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.galnenex.evcharger.R;

import java.util.List;

public class HelpActivity  extends Activity implements OnPageChangeListener, OnLoadCompleteListener {

    PDFView pdfView;
    /**
     * Zero-based page that the viewer opens on; onPageChanged keeps it up to date.
     */
    Integer pageNumber = 0;
    String pdfFileName;

    private static final String dosya_adi_ortak = "IB_EVC02EVC04_TESTER_V2_(TR-EN).pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_help);
        pdfView= findViewById(R.id.pdfView);

        displayFromAsset(dosya_adi_ortak);

    }
    private void displayFromAsset(String fileName) {
            pdfFileName=fileName;
            // fromAsset resolves the name inside the assets folder. Registering this activity for
            // onPageChange and onLoad routes the page and load callbacks below to it.
            pdfView.fromAsset(pdfFileName)
                .defaultPage(pageNumber)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
    }


    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // page is zero-based, so it is shown plus one: page 0 of 12 reads as "<help title> 1 /
        // 12".
        setTitle(String.format("%s %s / %s", getResources().getString(R.string.helptitle), page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
        printBookmarksTree(pdfView.getTableOfContents(), "-");

    }

    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }
}
