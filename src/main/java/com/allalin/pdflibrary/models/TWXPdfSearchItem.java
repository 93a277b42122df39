/*
 * Immutable value passed from TWXSearchPdf to the view fragment, whose result rows show the text
 * and pageNumber plus one.
 */
package com.allalin.pdflibrary.models;

/**
 * One search hit: the zero-based page and the text around the hit.
 */
public class TWXPdfSearchItem {
    private final int pageNumber;
    private final String text;

    public TWXPdfSearchItem(int pageNumber, String text) {
        this.pageNumber = pageNumber;
        this.text = text;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getText() {
        return text;
    }
}
