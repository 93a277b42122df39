/*
 * Stand-in for the PDF SDK's bookmark (no registry serves the SDK): an entry of the document's
 * outline, read through Apache PDFBox.
 */
package com.foxit.sdk.pdf;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.action.Destination;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.IOException;

public class Bookmark {
    private final PDFDoc doc;
    private final PDOutlineNode node;

    Bookmark(PDFDoc doc, PDOutlineNode node) {
        this.doc = doc;
        this.node = node;
    }

    public Bookmark getFirstChild() throws PDFException {
        PDOutlineItem child = node.getFirstChild();
        return child == null ? null : new Bookmark(doc, child);
    }

    public Bookmark getNextSibling() throws PDFException {
        PDOutlineItem sibling = node instanceof PDOutlineItem ? ((PDOutlineItem) node).getNextSibling() : null;
        return sibling == null ? null : new Bookmark(doc, sibling);
    }

    public String getTitle() throws PDFException {
        return node instanceof PDOutlineItem ? ((PDOutlineItem) node).getTitle() : "";
    }

    /** The page the entry leads to, or null when it leads nowhere. */
    public Destination getDestination() throws PDFException {
        if (!(node instanceof PDOutlineItem)) {
            return null;
        }
        try {
            PDPage page = ((PDOutlineItem) node).findDestinationPage(doc.pdDocument());
            return page == null ? null : new Destination(doc.pdDocument().getPages().indexOf(page));
        } catch (IOException e) {
            throw new PDFException("bookmark destination unreadable", e);
        }
    }
}
