/*
 * Stand-in for pdfium-android (native Android code that cannot load here): the outline and the
 * document information, as the PDFView stand-in reads them with Apache PDFBox.
 */
package com.shockwave.pdfium;

import java.util.List;

public class PdfDocument {
    public static class Meta {
        private final String title;
        private final String author;

        public Meta(String title, String author) {
            this.title = title;
            this.author = author;
        }

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }
    }

    /**
     * This stub's bookmark has no page index, unlike the library's.
     */
    public static class Bookmark {
        private final String title;
        private final List<Bookmark> children;

        public Bookmark(String title, List<Bookmark> children) {
            this.title = title;
            this.children = children;
        }

        public String getTitle() {
            return title;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public List<Bookmark> getChildren() {
            return children;
        }
    }
}
