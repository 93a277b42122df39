/*
 * Stand-in for the PDF SDK's renderer (no registry serves the SDK): Apache PDFBox draws the page
 * through the display matrix over what the bitmap already holds. PDFBox draws with java.awt, which
 * a JVM (Robolectric) has and an Android device has not.
 */
package com.foxit.sdk.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.common.Pause;
import com.foxit.sdk.common.Progressive;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Renderer {
    private final Bitmap bitmap;

    public Renderer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The pause argument is ignored and the page is drawn in one call, whereas the SDK renders in
     * steps that can pause.
     */
    public Progressive startRender(PDFPage page, Matrix matrix, Pause pause) throws PDFException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = -values[Matrix.MSCALE_Y];
        BufferedImage drawn = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = drawn.createGraphics();
        graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
        graphics.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] - page.getHeight() * scaleY);
        try {
            new PDFRenderer(page.getDocument().pdDocument()).renderPageToGraphics(page.getIndex(), graphics, scaleX, scaleY);
        } catch (IOException e) {
            throw new PDFException("render failed", e);
        } finally {
            graphics.dispose();
        }
        // Laid over the bitmap's own pixels, so what the caller painted first stays under the page.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        target.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = target.createGraphics();
        over.drawImage(drawn, 0, 0, null);
        over.dispose();
        target.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new Progressive();
    }

    public void release() {
    }
}
