/*
 * Stand-in for the PDF SDK's page (no registry serves the SDK), handed on to Apache PDFBox. Sizes
 * are the crop box in points; the display matrix maps page space onto a device rectangle, y down.
 */
package com.foxit.sdk.pdf;

import android.graphics.Matrix;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.common.Pause;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.pdf.action.URIAction;
import com.foxit.sdk.pdf.annots.Link;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class PDFPage {
    private final PDFDoc doc;
    private final int index;
    private final PDPage page;

    PDFPage(PDFDoc doc, int index, PDPage page) {
        this.doc = doc;
        this.index = index;
        this.page = page;
    }

    public int getIndex() {
        return index;
    }

    public PDFDoc getDocument() {
        return doc;
    }

    /**
     * Always true here, since PDFBox reads a page whole; the SDK reports whether startParse has
     * finished.
     */
    public boolean isParsed() {
        return true;
    }

    /**
     * All arguments are ignored and nothing is parsed, unlike the SDK, which parses the page by
     * these flags and pauses.
     */
    public Progressive startParse(int flags, Pause pause, boolean reparse) {
        return new Progressive();
    }

    public float getWidth() {
        return page.getCropBox().getWidth();
    }

    public float getHeight() {
        return page.getCropBox().getHeight();
    }

    /**
     * The rotate argument is ignored here, whereas the SDK turns the matrix by it.
     */
    public Matrix getDisplayMatrix(int xPos, int yPos, int xSize, int ySize, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{xSize / getWidth(), 0, xPos, 0, -ySize / getHeight(), yPos + ySize, 0, 0, 1});
        return matrix;
    }

    /** The page's text, for search. */
    public String getText() throws PDFException {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            return stripper.getText(doc.pdDocument());
        } catch (IOException e) {
            throw new PDFException("text extraction failed", e);
        }
    }

    /** The link annotation under the device point (x, y) of a page drawn through matrix, or null. */
    public Link getLinkAt(Matrix matrix, float x, float y) throws PDFException {
        float[] values = new float[9];
        matrix.getValues(values);
        PDRectangle crop = page.getCropBox();
        float pageX = crop.getLowerLeftX() + (x - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float pageY = crop.getLowerLeftY() + (y - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
        try {
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (annotation instanceof PDAnnotationLink && annotation.getRectangle().contains(pageX, pageY)) {
                    PDAction action = ((PDAnnotationLink) annotation).getAction();
                    return new Link(action instanceof PDActionURI ? new URIAction(((PDActionURI) action).getURI()) : null);
                }
            }
        } catch (IOException e) {
            throw new PDFException("annotations unreadable", e);
        }
        return null;
    }

    PDPage pdPage() {
        return page;
    }
}
