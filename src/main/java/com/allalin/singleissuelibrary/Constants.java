/*
 * Holds fixed names and settings shared by the library: the publication XML file names for each
 * screen size, a release name and a PDF key. publicationXmls gathers the XML names into one list.
 * Arrays.asList makes that list fixed-size, so calling add or remove on it throws
 * UnsupportedOperationException.
 */
package com.allalin.singleissuelibrary;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final String twixl_release_name = "Tomatin";

    // Twixl publisher specific constants
    public static final String iPadXml = "publication.xml";

    public static final String Android2560x1600Xml = "publication_2560x1600.xml";
    public static final String Android1280x800Xml = "publication_1280x800.xml";
    public static final String Android1024x600Xml = "publication_1024x600.xml";
    public static final String Android736x414Xml = "publication_736x414.xml";
    public static final String Android667x375Xml = "publication_667x375.xml";
    public static final String Android568x320Xml = "publication_568x320.xml";

    public static final String pdfKey = "YOUR_PDF_KEY";

    public static final List<String> publicationXmls = Arrays.asList(
            iPadXml,
            Android2560x1600Xml,
            Android1280x800Xml,
            Android1024x600Xml,
            Android568x320Xml,
            Android667x375Xml,
            Android736x414Xml
    );
}
