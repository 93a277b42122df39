/*
 * Scans pages in order, collects every hit with its surrounding text into one list, and delivers
 * that list through a single post to the handler. The scan itself runs on the caller's thread, so
 * a long document blocks that thread.
 */
package com.allalin.pdflibrary.models;

import android.os.Handler;
import android.os.Looper;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a text on every page of a document, ignoring case, and hands the hits to the listener on
 * the given handler's thread, or on the main thread when no handler is given.
 */
public class TWXSearchPdf {
    /** Characters of context kept on each side of a hit. */
    private static final int CONTEXT_LENGTH = 30;

    private final PDFDoc doc;
    private final Handler handler;
    private final SearchPdfListener listener;

    public interface SearchPdfListener {
        void onListLoaded(List<TWXPdfSearchItem> list);
    }

    public TWXSearchPdf(PDFDoc doc, Handler handler, SearchPdfListener listener) {
        this.doc = doc;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    /**
     * Searches from the zero-based startPage to the last page.
     */
    public void search(String text, int startPage) throws PDFException {
        final List<TWXPdfSearchItem> items = new ArrayList<>();
        String needle = text.toLowerCase(Locale.ROOT);
        for (int i = startPage; i < doc.getPageCount(); i++) {
            // Runs of whitespace, line breaks included, become one space, so a phrase split across
            // lines is still found and its context reads as one line.
            String pageText = doc.getPage(i).getText().replaceAll("\\s+", " ");
            String haystack = pageText.toLowerCase(Locale.ROOT);
            // The next search starts after the end of the current hit, so hits never overlap: "aa"
            // in "aaaa" is found at 0 and 2, not at 1.
            for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) {
                // A hit at index 10 with length 5 on a 100-character page keeps characters 0 to
                // 44: from is clamped to 0, and to is 10+5+30 = 45.
                int from = Math.max(0, at - CONTEXT_LENGTH);
                int to = Math.min(pageText.length(), at + needle.length() + CONTEXT_LENGTH);
                items.add(new TWXPdfSearchItem(i, pageText.substring(from, to).trim()));
            }
        }
        // Posted even when nothing was found, so the listener always gets a list, possibly an
        // empty one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onListLoaded(items);
            }
        });
    }
}
