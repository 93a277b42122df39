package com.allalin.singleissuelibrary.model;

import java.io.Serializable;

/**
 * Publication-level settings from the descriptor.
 */
public class Publication implements Serializable {

    /** The kind of app that is running. */
    public enum Type {
        kiosk, library, magazine, preview
    }

    private String name = "";
    private String version = "";
    private boolean horizontalOnly = false;
    private boolean allowSharing = false;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isHorizontalOnly() {
        return horizontalOnly;
    }

    public boolean isAllowSharing() {
        return allowSharing;
    }
}
