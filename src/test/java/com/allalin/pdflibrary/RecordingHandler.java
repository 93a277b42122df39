package com.allalin.pdflibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.allalin.pdflibrary.handler.TWXPdfIHandler;
import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.Bookmark;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;

import java.util.ArrayList;
import java.util.List;

/** The viewer's host, recording what the viewer hands it. */
public class RecordingHandler implements TWXPdfIHandler {
    public static final List<String> calls = new ArrayList<>();

    public static final Parcelable.Creator<RecordingHandler> CREATOR = new Parcelable.Creator<RecordingHandler>() {
        @Override
        public RecordingHandler createFromParcel(Parcel parcel) {
            return new RecordingHandler();
        }

        @Override
        public RecordingHandler[] newArray(int size) {
            return new RecordingHandler[size];
        }
    };

    @Override
    public void onShareButtonClicked(Context context, PDFDoc pdfDoc, String pdfPath, String pdfTag) {
        calls.add("share " + pdfTag);
    }

    @Override
    public void onPDFException(PDFException e, Context context) {
        calls.add("error " + e.getMessage());
    }

    @Override
    public void onLinkClicked(String url, Context context, PDFViewCtrl viewCtrl) {
        calls.add("link " + url);
    }

    @Override
    public void onOpenToolbar(Context context) {
    }

    @Override
    public void onCloseToolbar(Context context) {
    }

    @Override
    public void onOverviewPressed(Context context) {
    }

    @Override
    public void onBookmarkPressed(Context context, Bookmark bookmark) {
    }

    @Override
    public void onPageChanged(Context context, PDFPage pdfPage) {
    }

    @Override
    public void onPagePressed(Context context, PDFPage pdfPage) {
    }

    @Override
    public void onSearchTextUpdate(Context context, String text) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
