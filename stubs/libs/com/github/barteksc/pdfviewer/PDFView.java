/*
 * Stand-in for android-pdf-viewer's PDFView, whose renderer is native Android code that cannot
 * load here. Apache PDFBox opens the asset and draws the current page into a bitmap; a vertical
 * swipe moves one page on or back.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a PDF asset at a time: load reads the whole asset, renders the page that
 * defaultPage names and reports the page count, then a vertical swipe longer than an eighth of the
 * view's height renders the next or previous page and reports the change.
 */
public class PDFView extends View {
    private static final float RENDER_SCALE = 2f;
    private static final Paint FILTER = new Paint(Paint.FILTER_BITMAP_FLAG);

    private PDDocument document;
    private PDFRenderer renderer;
    private Configurator config;
    private int page;
    private Bitmap pageBitmap;
    private float downY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public PdfDocument.Meta getDocumentMeta() {
        PDDocumentInformation info = document.getDocumentInformation();
        return new PdfDocument.Meta(info.getTitle(), info.getAuthor());
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        PDOutlineNode outline = document.getDocumentCatalog().getDocumentOutline();
        return outline == null ? new ArrayList<PdfDocument.Bookmark>() : bookmarks(outline);
    }

    private static List<PdfDocument.Bookmark> bookmarks(PDOutlineNode node) {
        List<PdfDocument.Bookmark> list = new ArrayList<PdfDocument.Bookmark>();
        for (PDOutlineItem item : node.children()) {
            list.add(new PdfDocument.Bookmark(item.getTitle(), bookmarks(item)));
        }
        return list;
    }

    /**
     * Loads and renders on the calling thread, whereas the library decodes the document in the
     * background.
     */
    private void load(Configurator config) {
        this.config = config;
        try (InputStream in = getContext().getAssets().open(config.assetName)) {
            document = Loader.loadPDF(in.readAllBytes());
        } catch (IOException e) {
            Log.e("PDFView", "load pdf error", e);
            return;
        }
        renderer = new PDFRenderer(document);
        renderer.setAnnotationsFilter(annotation -> config.annotationRendering);
        if (config.onLoad != null) {
            config.onLoad.loadComplete(document.getNumberOfPages());
        }
        showPage(config.defaultPage);
    }

    private void showPage(int index) {
        try {
            BufferedImage image = renderer.renderImage(index, RENDER_SCALE);
            int width = image.getWidth();
            int height = image.getHeight();
            pageBitmap = Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width),
                    width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            Log.e("PDFView", "page render error", e);
            return;
        }
        page = index;
        invalidate();
        if (config.onPageChange != null) {
            config.onPageChange.onPageChanged(page, document.getNumberOfPages());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageBitmap != null) {
            int height = getWidth() * pageBitmap.getHeight() / pageBitmap.getWidth();
            canvas.drawBitmap(pageBitmap, null, new Rect(0, 0, getWidth(), height), FILTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && document != null
                && config.enableSwipe && !config.swipeHorizontal) {
            float moved = event.getY() - downY;
            if (moved < -getHeight() / 8f && page + 1 < document.getNumberOfPages()) {
                showPage(page + 1);
            } else if (moved > getHeight() / 8f && page > 0) {
                showPage(page - 1);
            }
        }
        return true;
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private boolean annotationRendering;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChange) {
            this.onPageChange = onPageChange;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        /**
         * This stub ignores the scroll handle, while the library attaches it to the view.
         */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
