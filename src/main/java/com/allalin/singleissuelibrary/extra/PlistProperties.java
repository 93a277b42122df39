/*
 * Reads typed settings from the map in ReaderApplication.properties, which must be filled before
 * any getter runs. Every getter goes through getString or getBoolean, except the push token and
 * the version pair. Those come from Firebase and VersionUtil.
 */
package com.allalin.singleissuelibrary.extra;

import com.google.firebase.iid.FirebaseInstanceId;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.util.VersionUtil;

/**
 * The app's settings from assets/tm_settings.plist, which ReaderApplication loads into
 * ReaderApplication.properties. Each key is named after its getter ("serverUrl" for
 * getServerUrl). A missing key gives the default that its getter names.
 */
public class PlistProperties {

    public static String getString(String key, String defaultValue) {
        // Any stored value is turned into text with toString, so a number or boolean in the plist
        // reads as its text.
        Object value = ReaderApplication.properties.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static boolean getBoolean(String key) {
        Object value = ReaderApplication.properties.get(key);
        // A missing key counts as false. Boolean.parseBoolean takes "true" in any letter case as
        // true and everything else as false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * An empty string when the key is missing, as for the other key and URL settings.
     */
    public static String getAppKey() {
        return getString("appKey", "");
    }

    public static String getAppVersion() {
        return getString("appVersion", "");
    }

    /**
     * The number of files in the bundled magazine assets; negative when unknown.
     */
    public static int getAssetFileCount() {
        try {
            // Surrounding spaces are trimmed: " 42 " gives 42, while "abc" or an empty value gives
            // -1.
            return Integer.parseInt(getString("assetFileCount", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getEntitlementsUrl() {
        return getString("entitlementsUrl", "");
    }

    /**
     * "path" appends the action to the URL's path; anything else sends it as the "do" parameter.
     */
    public static String getEntitlementsUrlStyle() {
        return getString("entitlementsUrlStyle", "");
    }

    public static boolean isEntitlementsRequired() {
        return getBoolean("entitlementsRequired");
    }

    public static String getLocalyticsKey() {
        return getString("localyticsKey", "");
    }

    /**
     * Colours are hex without a leading "#".
     */
    public static String getNavigationBarBackgroundColor() {
        return getString("navigationBarBackgroundColor", "FFFFFF");
    }

    public static String getNavigationBarForegroundColor() {
        return getString("navigationBarForegroundColor", "000000");
    }

    public static String getStoreTextColor() {
        return getString("storeTextColor", "000000");
    }

    /**
     * The push token the Firebase client holds; null until it has one.
     */
    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * The platform's base URL, ending in "/": endpoints are appended to it.
     */
    public static String getServerUrl() {
        return getString("serverUrl", "");
    }

    public static String getTwixlPublisherVersion() {
        // Taken from VersionUtil, not from the settings map.
        return VersionUtil.getTwixlPublisherVersion();
    }

    public static String getTwixlPublisherBuild() {
        return VersionUtil.getTwixlPublisherBuild();
    }

    /**
     * Major times 100 plus minor, with any "-suffix" dropped: "7.2" gives 702.
     */
    public static int twixlVersionAsInt() {
        // Only the first two dot-separated parts count: "7.2.1" gives 702 and "7" gives 700. A
        // part that is not a number gives 0.
        String[] parts = getTwixlPublisherVersion().split("-")[0].split("\\.");
        try {
            return Integer.parseInt(parts[0]) * 100 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getTwixlUuid() {
        return getString("twixlUuid", "");
    }

    /**
     * Debug aid: hit areas of interactive elements are coloured.
     */
    public static boolean showInteractiveElements() {
        return getBoolean("showInteractiveElements");
    }
}
