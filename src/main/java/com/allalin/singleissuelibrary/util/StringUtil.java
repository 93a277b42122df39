/*
 * Turns a hidden folder name back into its identifier.
 */
package com.allalin.singleissuelibrary.util;

public class StringUtil {

    /**
     * Issues are stored in hidden folders named "." + identifier: the leading dots are dropped, so
     * ".issue42" gives "issue42".
     */
    public static String removeHiddenInfo(String path) {
        // Only the leading dots go: "..a.b" gives "a.b".
        return path.replaceFirst("^\\.+", "");
    }
}
