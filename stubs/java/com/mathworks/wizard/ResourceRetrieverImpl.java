package com.mathworks.wizard;

// Stand-in for the installer framework's resource lookup (the framework can't be had): the first
// of the given bundles that has the key gives its text, formatted with the arguments. The
// framework's own keys (InstallResourceKeys, InstutilResourceKeys) are read from the bundles the
// running installer's configuration adds (getAdditionalBaseNames), set by the install run.

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceRetrieverImpl implements ResourceRetriever {

    private static volatile ResourceRetriever framework = new ResourceRetrieverImpl(new String[0]);

    private final String[] baseNames;

    public ResourceRetrieverImpl(final String[] baseNames) {
        this.baseNames = baseNames.clone();
    }

    @Override
    public String getResource(final String key, final Object... args) {
        for (String baseName : baseNames) {
            final ResourceBundle bundle = ResourceBundle.getBundle(baseName);
            if (bundle.containsKey(key)) {
                return MessageFormat.format(bundle.getString(key), args);
            }
        }
        throw new MissingResourceException("No text for " + key + " in " + Arrays.toString(baseNames),
                ResourceRetrieverImpl.class.getName(), key);
    }

    public static void useForFramework(final String[] baseNames) {
        framework = new ResourceRetrieverImpl(baseNames);
    }

    public static ResourceRetriever forFramework() {
        return framework;
    }
}
