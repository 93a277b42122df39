/*
 * Snapshots reader settings. Each field initializer reads one key through PlistProperties when a
 * Properties object is constructed, so a later change is seen only by objects created after it.
 * Missing keys give "", except scrollerBackground, which defaults to "FFFFFF".
 */
package com.allalin.singleissuelibrary.model;

import com.allalin.singleissuelibrary.extra.PlistProperties;

import java.io.Serializable;

/**
 * App-level reader settings, taken from tm_settings.plist when created, so that they travel with
 * a Parcel.
 */
public class Properties implements Serializable {

    private String analyticsKey = PlistProperties.getString("analyticsKey", "");
    private String analyticsType = PlistProperties.getString("analyticsType", "");
    private String shareType = PlistProperties.getString("shareType", "");
    private String shareTextGooglePlay = PlistProperties.getString("shareTextGooglePlay", "");
    private String shareTextAmazon = PlistProperties.getString("shareTextAmazon", "");
    private String scrollerBackground = PlistProperties.getString("scrollerBackground", "FFFFFF");

    /**
     * Empty because the field initializers, which run in declaration order before this body, do
     * all the reading.
     */
    public Properties() {
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    /** "Google" for Google Analytics. */
    public String getAnalyticsType() {
        return analyticsType;
    }

    /** "App Icon" or "Issue Cover" attach that image to a share; anything else shares text only. */
    public String getShareType() {
        return shareType;
    }

    public String getShareTextGooglePlay() {
        return shareTextGooglePlay;
    }

    public String getShareTextAmazon() {
        return shareTextAmazon;
    }

    public String getScrollerBackground() {
        return scrollerBackground;
    }
}
