/*
 * Stand-in for the PDF SDK's destination (no registry serves the SDK): the zero-based page an
 * outline entry leads to.
 */
package com.foxit.sdk.pdf.action;

import com.foxit.sdk.common.PDFException;

public class Destination {
    private final int pageIndex;

    public Destination(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() throws PDFException {
        return pageIndex;
    }
}
