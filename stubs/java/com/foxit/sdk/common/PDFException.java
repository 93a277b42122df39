/*
 * Stand-in for the PDF SDK's error type (the SDK is commercial and no registry serves it): the
 * checked exception every document call of the stand-in throws.
 */
package com.foxit.sdk.common;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
