/*
 * Stand-in for the PDF SDK's document (the SDK is commercial and no registry serves it), handed on
 * to Apache PDFBox. Like the SDK, it opens nothing until Library.init has succeeded.
 */
package com.foxit.sdk.pdf;

import com.foxit.sdk.common.Library;
import com.foxit.sdk.common.PDFException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PDFDoc {
    private final byte[] data;
    private PDDocument document;

    public PDFDoc(byte[] data) {
        this.data = data;
    }

    public void load(byte[] password) throws PDFException {
        Library.checkInitialized();
        try {
            document = PDDocument.load(data, new String(password, StandardCharsets.UTF_8));
        } catch (InvalidPasswordException e) {
            throw new PDFException("wrong password", e);
        } catch (IOException e) {
            throw new PDFException("not a readable PDF", e);
        }
    }

    public void release() throws PDFException {
        try {
            if (document != null) {
                document.close();
            }
            document = null;
        } catch (IOException e) {
            throw new PDFException("close failed", e);
        }
    }

    /** The outline's root, whose children are the top-level entries; null without an outline. */
    public Bookmark getFirstBookmark() throws PDFException {
        PDDocumentOutline outline = pdDocument().getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : new Bookmark(this, outline);
    }

    public PDFPage getPage(int index) throws PDFException {
        if (index < 0 || index >= getPageCount()) {
            throw new PDFException("no page " + index);
        }
        return new PDFPage(this, index, pdDocument().getPage(index));
    }

    public int getPageCount() throws PDFException {
        return pdDocument().getNumberOfPages();
    }

    /**
     * Does nothing here, while the SDK's closePage releases the page it had opened.
     */
    public void closePage(int index) throws PDFException {
        // pages hold nothing that needs closing
    }

    /** The document information's title, or null. */
    public String getTitle() throws PDFException {
        return pdDocument().getDocumentInformation().getTitle();
    }

    /** The catalog's page layout name, such as "TwoPageRight", or null. */
    public String getPageLayout() throws PDFException {
        return pdDocument().getDocumentCatalog().getCOSObject().getNameAsString("PageLayout");
    }

    PDDocument pdDocument() throws PDFException {
        if (document == null) {
            throw new PDFException("document not loaded");
        }
        return document;
    }
}
