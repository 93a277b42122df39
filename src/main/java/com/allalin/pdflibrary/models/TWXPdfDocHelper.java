/*
 * Static helpers that turn document metadata into what the viewer shows: a display title and a
 * single- or two-page view mode.
 */
package com.allalin.pdflibrary.models;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;

import java.io.File;

/**
 * Reads display settings from a loaded document.
 */
public class TWXPdfDocHelper {

    /**
     * The document's own title, or the file name when it has none.
     */
    public static String getTitle(PDFDoc doc, String path) throws PDFException {
        String title = doc.getTitle();
        // A title of only spaces counts as missing, so for "/data/x/issue.pdf" the title becomes
        // "issue.pdf".
        if (title == null || title.trim().isEmpty()) {
            title = new File(path).getName();
        }
        return title;
    }

    /**
     * 1 when the document asks to be shown two pages at a time (a two-page or two-column layout),
     * otherwise 0 for single pages.
     */
    public static int getOptimalViewMode(PDFDoc doc) throws PDFException {
        String layout = doc.getPageLayout();
        // Matches layout names that begin with "Two", such as TwoColumnLeft or TwoPageRight; a
        // null layout gives 0.
        return layout != null && layout.startsWith("Two") ? 1 : 0;
    }
}
