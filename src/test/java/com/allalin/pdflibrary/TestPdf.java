/*
 * Builds the test issue with PDFBox and saves it to the given file, returning that file so callers
 * can chain. The pages, text, link and outline are all written before protect and save, so
 * encryption covers the whole document. The viewer and handler tests depend on the exact geometry,
 * colours and texts written here.
 */
package com.allalin.pdflibrary;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;

/**
 * Writes the test issue: three pages, each a coloured block and a line of text; the first page is
 * coloured block is a link to LINK; the outline has three top-level entries, the second with a child, the third
 * leading nowhere; an optional user password.
 */
public class TestPdf {
    public static final String LINK = "https://example.org/issue?tags=a%2Cb%2Fc";
    /**
     * Each text goes on the page with the same index. Search tests rely on "apple" appearing on
     * the first two pages only.
     */
    static final String[] TEXTS = {"Front page apple", "Second page banana and apple", "Last page cherry"};

    public static File write(File file, String password) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < TEXTS.length; i++) {
                // All pages are 200 x 300 points, the size the thumbnail and tile tests compute
                // from.
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // The colour channels run from 0 to 255: (200, 0, 0) on page 0, (0, 160, 0) on
                    // page 1 and (0, 0, 200) on page 2. These are the pixels 0xffc80000,
                    // 0xff00a000 and 0xff0000c8 the viewer tests check.
                    content.setNonStrokingColor(i == 0 ? 200 : 0, i == 1 ? 160 : 0, i == 2 ? 200 : 0);
                    // PDF coordinates start at the bottom left, so the block covers x 20 to 180
                    // and y 150 to 270. Seen from the top, that is y 30 to 150.
                    content.addRect(20, 150, 160, 120);
                    content.fill();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    // The text baseline sits at y 100 from the bottom, below the block and well
                    // above the bottom strip the viewer tests tap.
                    content.newLineAtOffset(20, 100);
                    content.showText(TEXTS[i]);
                    content.endText();
                }
            }
            PDAnnotationLink link = new PDAnnotationLink();
            // The link covers the same rectangle as the first page's block, so a tap on the block
            // opens LINK.
            link.setRectangle(new PDRectangle(20, 150, 160, 120));
            PDActionURI uri = new PDActionURI();
            uri.setURI(LINK);
            link.setAction(uri);
            doc.getPage(0).getAnnotations().add(link);

            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            entry(outline, "Intro", doc.getPage(0));
            PDOutlineItem fruit = entry(outline, "Fruit", doc.getPage(1));
            entry(fruit, "Cherry", doc.getPage(2));
            // A null destination gives an entry that leads to no page.
            entry(outline, "Notes", null);
            doc.getDocumentInformation().setTitle("Test issue");
            if (password != null) {
                // The owner password is made from the user password with a prefix, so it always
                // differs from it. The default AccessPermission grants every permission.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
                // Encryption uses a 128-bit key.
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    private static PDOutlineItem entry(PDOutlineNode parent, String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(page);
        parent.addLast(item);
        return item;
    }
}
