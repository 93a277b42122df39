/*
 * Static string helpers: one cuts a URL down to its file name, the other turns a byte count into a
 * short readable size.
 */
package com.allalin.allalin;

import java.util.Locale;

public class Allalin {

    /**
     * The file name part of a URL, without query or fragment: "http://h/a/b.pdf?x=1" gives "b.pdf".
     */
    public static String fileBaseName(String url) {
        // Everything from the first ? or # on is dropped. A URL with neither keeps its whole text,
        // and a path with no slash comes back unchanged, because lastIndexOf gives -1 and the
        // substring starts at 0.
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A human size: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Units stop at TB, so 2^50 bytes gives "1024.0 TB" instead of moving on to a larger unit.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
