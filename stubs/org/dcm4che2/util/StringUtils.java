// Stand-in for the DICOM library: string helpers for DICOM values.
package org.dcm4che2.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** The text before the first delimiter, or the whole text when there is none. */
    public static String first(String text, char delim) {
        int i = text.indexOf(delim);
        return i < 0 ? text : text.substring(0, i);
    }

    /** The text without leading and trailing spaces and control characters (DICOM padding). */
    public static String trim(String text) {
        return text.trim();
    }
}
