/*
 * Calls TWXPicassoHandler's load directly with Picasso Requests and checks the size of the bitmap
 * it returns. The cases are a PDF page whose file name and password need escaping, a page opened
 * again after destroyLast, and a tile cut from a PNG near its edges. The handler is the app's
 * singleton, and tearDown closes the licence check and clears it after each test.
 */
package com.allalin.pdflibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.allalin.pdflibrary.handler.TWXPicassoHandler;
import com.squareup.picasso.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The page handler Picasso draws PDF pages and image tiles through, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LicensedApplication.class)
public class TWXPicassoHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LicensedApplication.allow(false);
    }

    private Bitmap load(Uri uri, int width, int height) throws Exception {
        Request request = new Request.Builder(uri).resize(width, height).build();
        // The request's resize sets the target width and height that the handler fits its result
        // into.
        return TWXPicassoHandler.getInstance(context).load(request, 0).getBitmap();
    }

    /** A page as the page grid asks for it: path and password escaped by Uri.Builder. */
    private Uri page(File pdf, String password) {
        // Uri.Builder escapes the path and the query values, so the handler has to decode them to
        // find the file and unlock it.
        return new Uri.Builder().path(pdf.getPath()).appendQueryParameter("page", "0")
                .appendQueryParameter("password", password).build();
    }

    @Test
    public void drawsThePageOfAFileWhoseNameAndPasswordAreEscaped() throws Exception {
        // The file name has a space, a comma and a plus, and the password has a comma and a slash.
        // All of them must survive encoding and decoding, or the page would not open.
        File pdf = TestPdf.write(new File(context.getFilesDir(), "issue 7, part+1.pdf"), "5,e/d");
        assertEquals(95, load(page(pdf, "5,e/d"), 100, 150).getWidth());
    }

    @Test
    public void afterDestroyLastTheSameDocumentIsOpenedAgain() throws Exception {
        File pdf = TestPdf.write(new File(context.getFilesDir(), "publication.pdf"), "5eed");
        load(page(pdf, "5eed"), 100, 150);
        // After destroyLast drops the last document, a request for the same file must open it
        // again rather than reuse a closed document.
        TWXPicassoHandler.getInstance(context).destroyLast();
        assertEquals(95, load(page(pdf, "5eed"), 100, 150).getWidth());
    }

    @Test
    public void imageTileAtTheRightAndBottomEdgesKeepsToTheImage() throws Exception {
        File png = new File(context.getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A fully transparent 100 x 100 PNG: only its size matters to the tile.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The tile starts at (50, 70) in a 100 x 100 image and asks for 60 x 60. That would run
        // past the right and bottom edges, so the tile is cut to the image and comes out 49 x 29.
        Bitmap tile = load(Uri.parse(png.getPath() + "?handle_by_twixl=true&start-x=50&start-y=70&parentWidth=100&parentHeight=100"), 60, 60);
        assertEquals(49, tile.getWidth());
        assertEquals(29, tile.getHeight());
    }
}
