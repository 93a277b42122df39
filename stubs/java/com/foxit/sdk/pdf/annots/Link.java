/*
 * Stand-in for the PDF SDK's link annotation (no registry serves the SDK): a page's link and the
 * action it runs.
 */
package com.foxit.sdk.pdf.annots;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.action.Action;

public class Link {
    private final Action action;

    public Link(Action action) {
        this.action = action;
    }

    public Action getAction() throws PDFException {
        return action;
    }
}
