/*
 * Maps each constant to a key in the student resource bundle and returns its text with
 * MessageFormat placeholders filled from the given arguments.
 */
package com.mathworks.studentinstaller.resources;

import com.mathworks.instutil.PlatformImpl;
import com.mathworks.instutil.ResourceLocaleFactory;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Resource Key for student context.
 */
public enum StudentResourceKey {
    STUDENT_USAGE("student.usage");

    private static final PlatformImpl PLATFORM = new PlatformImpl();
    /**
     * The bundle is loaded once, when the enum class is initialized, with the locale chosen
     * through the platform.
     */
    private static final ResourceBundle BUNDLE =
        ResourceLocaleFactory.createResourceLocale(PLATFORM)
            .getBundle("com.mathworks.studentinstaller.resources.RES_Student");
    private final String key;

    StudentResourceKey(final String key) {
        this.key = key;
    }

    public String getString(final Object... params) {
        // Even with no arguments the text goes through MessageFormat, so single quotes and braces
        // in it are read as format syntax.
        return MessageFormat.format(getBundleString(), params);
    }

    private String getBundleString() {
        return BUNDLE.getString(key);
    }
}
