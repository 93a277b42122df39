/*
 * Lets the host app react to viewer events and errors; TWXViewFragment, for one, calls
 * onPDFException with its activity when the document fails to open. As a Parcelable, every
 * implementation must be writable to a Parcel, which is how it rides inside the options Bundle.
 */
package com.allalin.pdflibrary.handler;

import android.content.Context;
import android.os.Parcelable;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.Bookmark;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;

/**
 * The host app's callbacks for the viewer. It travels inside TWXPdfReaderOptions, so it is a
 * Parcelable.
 */
public interface TWXPdfIHandler extends Parcelable {
    void onShareButtonClicked(Context context, PDFDoc pdfDoc, String pdfPath, String pdfTag);

    /** The context is null when the error comes from the options. */
    void onPDFException(PDFException e, Context context);

    void onLinkClicked(String url, Context context, PDFViewCtrl viewCtrl);

    void onOpenToolbar(Context context);

    void onCloseToolbar(Context context);

    void onOverviewPressed(Context context);

    void onBookmarkPressed(Context context, Bookmark bookmark);

    void onPageChanged(Context context, PDFPage pdfPage);

    void onPagePressed(Context context, PDFPage pdfPage);

    void onSearchTextUpdate(Context context, String text);
}
