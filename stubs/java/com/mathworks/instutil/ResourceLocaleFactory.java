package com.mathworks.instutil;

// Stand-in for the installer framework's resource locale (the framework can't be had): bundles
// in the default locale of the running system.

import java.util.Locale;
import java.util.ResourceBundle;

public final class ResourceLocaleFactory {

    private ResourceLocaleFactory() {
    }

    public static ResourceLocale createResourceLocale(final PlatformImpl platform) {
        return new ResourceLocale(Locale.getDefault());
    }

    public static final class ResourceLocale {

        private final Locale locale;

        ResourceLocale(final Locale locale) {
            this.locale = locale;
        }

        public ResourceBundle getBundle(final String baseName) {
            return ResourceBundle.getBundle(baseName, locale);
        }
    }
}
