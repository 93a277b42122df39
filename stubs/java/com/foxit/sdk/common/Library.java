/*
 * Stand-in for the PDF SDK's licence initialisation (the SDK is commercial and no registry serves
 * it). It holds no serial or key and checks none: init refuses every call, and no document opens
 * until init has succeeded. Only a test may let itself begin behind the check, through
 * allowForTest, which no app code calls.
 */
package com.foxit.sdk.common;

public class Library {
    private static boolean allowedForTest;
    private static boolean initialized;

    /**
     * Both arguments are ignored: unlike the SDK, which checks the serial and key, this refuses
     * every call until allowForTest(true).
     */
    public static void init(String serialNumber, String licenseKey) throws PDFException {
        if (!allowedForTest) {
            throw new PDFException("PDF SDK licence refused");
        }
        initialized = true;
    }

    /** Throws until init has succeeded while the licence check lets the caller in. */
    public static void checkInitialized() throws PDFException {
        if (!initialized || !allowedForTest) {
            throw new PDFException("PDF SDK not initialised");
        }
    }

    /** For tests only, and no app code calls it: lets the calling test begin behind the licence check, or closes it again. */
    public static void allowForTest(boolean allowed) {
        allowedForTest = allowed;
    }
}
