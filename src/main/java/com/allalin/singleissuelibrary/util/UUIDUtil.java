/*
 * Makes random version 4 UUIDs as hyphenated strings.
 */
package com.allalin.singleissuelibrary.util;

import java.util.UUID;

public class UUIDUtil {

    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }
}
