/*
 * Stand-in for the PDF SDK's URI action (no registry serves the SDK): the address a link opens.
 */
package com.foxit.sdk.pdf.action;

import com.foxit.sdk.common.PDFException;

public class URIAction extends Action {
    private final String uri;

    public URIAction(String uri) {
        this.uri = uri;
    }

    public String getURI() throws PDFException {
        return uri;
    }
}
