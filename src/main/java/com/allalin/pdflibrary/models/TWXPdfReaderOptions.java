/*
 * Carries the reader's display settings (toolbar flags and colours, title, focus colour, current
 * page) and opens the document at path with the password on demand. getDoc is the entry point: a
 * successful first call reads the file, loads it and fills in the two-up mode and, when none was
 * given, the title, whose getters throw while unset. Settings travel between components as a
 * Parcelable. The open PDFDoc is not parcelled, and writing to a parcel releases it, so the next
 * getDoc reopens it from path.
 */
package com.allalin.pdflibrary.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;
import com.allalin.pdflibrary.R;
import com.allalin.pdflibrary.handler.TWXPdfIHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TWXPdfReaderOptions implements Parcelable {
    private final String path;
    /**
     * Opened by getDoc; null before that, after an open that fails before loading, and after
     * writeToParcel.
     */
    private PDFDoc doc;
    private String title;

    private boolean toolbarVisible = true;
    private boolean showBackButton = true;
    private int toolbarColor;
    private int toolbarTextColor;
    private int toolbarIconTintColor;

    private boolean toolbarSearchButtonVisible = true;
    private boolean toolbarShareButtonVisible = true;
    private boolean toolbarOverviewButtonVisible = true;
    private boolean toolbarTableOfContentVisible = true;

    /**
     * Tri-state: null means the mode is not yet decided; once the document opens it is set from
     * the document's optimal view mode.
     */
    private Boolean isTwoUp;

    private String titleTypefacePath;
    private float titleSize = 1f;

    private int backgroundColor;
    private int focusBackground;

    private int page;

    private String password = "";
    /**
     * True until an open attempt fails; a later successful getDoc sets it true again.
     */
    private boolean docInited = true;
    private TWXPdfIHandler handler;

    /**
     * Colours come from the library's resources, and the icon tint reuses the toolbar text colour.
     * The mode stays null and the page 0 until the doc is opened or setPage is called.
     */
    public TWXPdfReaderOptions(Context context, String path,  String title, String password){
        this.path = path;
        this.title = title;
        this.password = password;
        this.toolbarColor = context.getResources().getColor(R.color.toolbarColor);
        this.backgroundColor = context.getResources().getColor(R.color.background);
        this.focusBackground = context.getResources().getColor(R.color.focusColor);
        this.toolbarTextColor = context.getResources().getColor(R.color.textToolbar);
        this.toolbarIconTintColor = context.getResources().getColor(R.color.textToolbar);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a field added on one side
     * must be added at the same point on the other. The PDFDoc is not restored.
     */
    protected TWXPdfReaderOptions(Parcel in) {
        path = in.readString();
        title = in.readString();
        toolbarVisible = in.readByte() != 0;
        toolbarColor = in.readInt();
        toolbarTextColor = in.readInt();
        toolbarIconTintColor = in.readInt();
        toolbarSearchButtonVisible = in.readByte() != 0;
        toolbarShareButtonVisible = in.readByte() != 0;
        toolbarOverviewButtonVisible = in.readByte() != 0;
        toolbarTableOfContentVisible = in.readByte() != 0;
        backgroundColor = in.readInt();

        byte temp = in.readByte();
        // Byte 0 restores null, 1 restores true and 2 restores false, matching the encoding in
        // writeToParcel.
        isTwoUp = temp == 0 ? null : temp == 1;
        password = in.readString();
        focusBackground = in.readInt();
        page = in.readInt();
        docInited = in.readByte() != 0;
        titleSize = in.readFloat();
        titleTypefacePath = in.readString();
        // The handler is written with writeParcelable, so any handler that is set must be
        // Parcelable.
        handler = in.readParcelable(TWXPdfIHandler.class.getClassLoader());
        showBackButton = in.readByte() != 0;
    }

    public static final Creator<TWXPdfReaderOptions> CREATOR = new Creator<TWXPdfReaderOptions>() {
        @Override
        public TWXPdfReaderOptions createFromParcel(Parcel in) {
            return new TWXPdfReaderOptions(in);
        }

        @Override
        public TWXPdfReaderOptions[] newArray(int size) {
            return new TWXPdfReaderOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeByte((byte) (toolbarVisible ? 1 : 0));
        dest.writeInt(toolbarColor);
        dest.writeInt(toolbarTextColor);
        dest.writeInt(toolbarIconTintColor);
        dest.writeByte((byte) (toolbarSearchButtonVisible ? 1 : 0));
        dest.writeByte((byte) (toolbarShareButtonVisible ? 1 : 0));
        dest.writeByte((byte) (toolbarOverviewButtonVisible ? 1 : 0));
        dest.writeByte((byte) (toolbarTableOfContentVisible ? 1 : 0));
        dest.writeInt(backgroundColor);

        dest.writeByte((byte) (isTwoUp == null ? 0 : isTwoUp ? 1 : 2));
        dest.writeString(password);
        dest.writeInt(focusBackground);
        dest.writeInt(page);
        dest.writeByte((byte) (docInited ? 1 : 0));
        dest.writeFloat(titleSize);
        dest.writeString(titleTypefacePath);

        dest.writeParcelable(handler, flags);
        dest.writeByte((byte) (showBackButton ? 1 : 0));

        // Close the doc
        try {
            if (doc != null){
                doc.release();
            }
            doc = null;
        } catch (PDFException e) {
            getHandler().onPDFException(e, null);
        }
    }

    /**
     * Opens only while doc is null. If opening keeps failing (null path, missing file, exception
     * before load), doc stays null and every call retries, with docInited false.
     */
    public PDFDoc getDoc() {
        if (doc == null){
            try {
                docInited = initDoc();
            } catch (PDFException e) {
                docInited = false;
                getHandler().onPDFException(e, null);
            } catch (IOException e) {
                docInited = false;
                e.printStackTrace();
            }

            if (title == null && docInited){
                try {
                    // Derives the title from the document and path; used only when the caller gave
                    // none.
                    title = TWXPdfDocHelper.getTitle(doc, path);
                } catch (PDFException e) {
                    getHandler().onPDFException(e, null);
                }
            }
            if (isTwoUp == null && docInited){
                try {
                    isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc) == 1;
                } catch (PDFException e) {
                    getHandler().onPDFException(e, null);
                }
            }
        }
        return doc;
    }

    /**
     * Throws until the mode is known, i.e. after a successful getDoc or when a non-null value came
     * from a parcel.
     */
    public boolean isTwoUp(){
        if (isTwoUp == null){
            throw new RuntimeException("INITIALIZE DOC before getting the thow up");
        }
        return isTwoUp;
    }

    /**
     * Returns false without throwing when path is null or names no existing file. Otherwise it
     * reads the whole file, loads it with the password and sets doc and isTwoUp; load failures
     * surface as PDFException.
     */
    private boolean initDoc() throws PDFException, IOException {
        if (path == null) {
            return false;
        }

        File file = new File(path);
        if (!file.exists()){
            return false;
        }

        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        buf.read(bytes, 0, bytes.length);
        buf.close();

        PDFDoc loading = new PDFDoc(bytes);
        // String.getBytes() encodes the password in the platform default charset. The field is set
        // only once loading succeeded, so a failed open leaves it null and the next getDoc retries.
        loading.load(password.getBytes());
        doc = loading;

        // Only an optimal view mode of 1 selects two-up; this overwrites any mode restored from a
        // parcel.
        isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc) == 1;

        return true;
    }

    public String getPath() {
        return path;
    }

    /**
     * Throws until a title is passed in, set, or derived by getDoc.
     */
    public String getTitle() {
        if (title == null){
            throw new RuntimeException("First initialize the doc before getting the title");
        }

        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public TWXPdfIHandler getHandler() {
        return handler;
    }

    public void setHandler(TWXPdfIHandler handler) {
        this.handler = handler;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public boolean isToolbarSearchButtonVisible() {
        return toolbarSearchButtonVisible;
    }

    public void setToolbarSearchButtonVisible(boolean toolbarSearchButtonVisible) {
        this.toolbarSearchButtonVisible = toolbarSearchButtonVisible;
    }

    public boolean isToolbarShareButtonVisible() {
        return toolbarShareButtonVisible;
    }

    public void setToolbarShareButtonVisible(boolean toolbarShareButtonVisible) {
        this.toolbarShareButtonVisible = toolbarShareButtonVisible;
    }

    public boolean isToolbarOverviewButtonVisible() {
        return toolbarOverviewButtonVisible;
    }

    public void setToolbarOverviewButtonVisible(boolean toolbarOverviewButtonVisible) {
        this.toolbarOverviewButtonVisible = toolbarOverviewButtonVisible;
    }

    public boolean isToolbarTableOfContentVisible() {
        return toolbarTableOfContentVisible;
    }

    public void setToolbarTableOfContentVisible(boolean toolbarTableOfContentVisible) {
        this.toolbarTableOfContentVisible = toolbarTableOfContentVisible;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getFocusBackground() {
        return focusBackground;
    }

    public void setFocusBackground(int focusBackground) {
        this.focusBackground = focusBackground;
    }

    public int getToolbarTextColor() {
        return toolbarTextColor;
    }

    public void setToolbarTextColor(int toolbarTextColor) {
        this.toolbarTextColor = toolbarTextColor;
    }

    public String getPassword() {
        return password;
    }

    public int getToolbarIconTintColor() {
        return toolbarIconTintColor;
    }

    public void setToolbarIconTintColor(int toolbarIconTintColor) {
        this.toolbarIconTintColor = toolbarIconTintColor;
    }

    /**
     * Focused page, which TWXPageViewAdapter compares against zero-based page indexes.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isDocInited() {
        return docInited;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
    }

    public String getTitleTypefacePath() {
        return titleTypefacePath;
    }

    public void setTitleTypefacePath(String titleTypefacePath) {
        this.titleTypefacePath = titleTypefacePath;
    }

    public void setShowBackButton(boolean show){
        this.showBackButton = show;
    }

    public boolean showBackButton(){
        return this.showBackButton;
    }
}
