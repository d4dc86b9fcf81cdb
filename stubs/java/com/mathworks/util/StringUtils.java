/* Stand-in for the maker's string helpers com.mathworks.util.StringUtils. */
package com.mathworks.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Doubles each single quote, for a string literal of the engine's language; null stays null. */
    public static String quoteSingleQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /** Index of sub in text from the given index (ignoring case if asked), or -1. */
    public static int indexOf(String text, String sub, int from, boolean ignoreCase) {
        if (text == null || sub == null)
            return -1;
        if (!ignoreCase)
            return text.indexOf(sub, from);
        for (int i = Math.max(from, 0); i + sub.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, sub, 0, sub.length()))
                return i;
        }
        return -1;
    }

    /** Replaces every occurrence of the literal text from by to. */
    public static String replaceAllStrings(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }
}
