/*
 * Pairs a source path with a PDFDoc built from the document's bytes, which are either passed in or
 * read whole from that path. The container keeps the byte array alongside the doc, but exposes
 * only the path and the doc. Neither constructor calls load on the doc.
 */
package com.allalin.pdflibrary.models;

import androidx.annotation.NonNull;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TWXPdfContainer {
    private PDFDoc doc;
    private String path;
    private byte[] bytes;

    public TWXPdfContainer(String path, byte[] bytes) throws PDFException {
        this.bytes = bytes;
        this.doc = new PDFDoc(bytes);
        this.path = path;
    }

    public TWXPdfContainer(String path) throws PDFException {
        File file = new File(path);

        // The buffer is sized from file.length(). If opening or reading fails, the error is
        // printed and the unfilled array is still passed to PDFDoc.
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(path));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.bytes = bytes;
        this.doc = new PDFDoc(bytes);
        this.path = path;
    }

    public String getPath(){
        return path;
    }

    @NonNull
    public PDFDoc getDoc(){
        return doc;
    }
}
