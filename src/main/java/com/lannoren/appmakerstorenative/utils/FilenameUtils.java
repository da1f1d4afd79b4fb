package com.lannoren.appmakerstorenative.utils;

/**
 * File name helpers.
 */
public final class FilenameUtils {

    private FilenameUtils() {
    }

    /**
     * The text after the name's last dot ("photo.jpg" gives "jpg"), or "" when the name has none.
     */
    public static String getExtension(String filename) {
        // A null name gives null, not "".
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        // A dot followed later by a slash belongs to a folder, so "dir.v2/file" gives "" rather
        // than "v2/file".
        return dot < 0 || filename.indexOf('/', dot) >= 0 ? "" : filename.substring(dot + 1);
    }
}
