/* Stand-in for the maker's preference store com.mathworks.services.Prefs: boolean
 * preferences from Java system properties ("-D<name>=true"); save() keeps nothing. */
package com.mathworks.services;

public final class Prefs {
    private Prefs() {
    }

    public static boolean getBooleanPref(String name) {
        return getBooleanPref(name, false);
    }

    public static boolean getBooleanPref(String name, boolean defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public static void save() {
    }
}
