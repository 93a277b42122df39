/*
 * Runs under the app the manifest names, so the licence check stays closed. It first proves
 * Library.init throws PDFException. It then opens a password-protected test issue through
 * TWXPdfViewActivityTest's helpers and expects the logged error, the toast and the viewer closing.
 */
package com.allalin.pdflibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.foxit.sdk.common.Library;
import com.foxit.sdk.common.PDFException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The app as the manifest starts it: the PDF SDK's licence is refused, and a PDF issue does not open. */
@RunWith(RobolectricTestRunner.class)
public class PdfLicenceTest {

    @Test
    public void refusedLicenceReportsCouldNotLoad() throws Exception {
        try {
            Library.init("YOUR_FOXIT_SERIAL_NUMBER", "YOUR_FOXIT_LICENSE_KEY");
            // This line is reached only if init returned normally, which would mean the check let
            // the SDK start.
            fail("the licence check let the app in");
        } catch (PDFException expected) {
        }
        // The correct password is used, so the licence is the only reason the issue can fail to
        // open.
        File pdf = TestPdf.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "publication.pdf"), "5eed");
        TWXPdfViewActivity activity = TWXPdfViewActivityTest.open(pdf, "5eed");
        assertTrue(TWXPdfViewActivityTest.loggedError().contains("PDF SDK not initialised"));
        assertEquals("Could not load the pdf", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
