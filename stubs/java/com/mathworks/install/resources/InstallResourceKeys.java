package com.mathworks.install.resources;

// Stand-in for the installer framework's resource keys (the framework can't be had): read from
// the bundles that the running installer adds (see ResourceRetrieverImpl.forFramework).

import com.mathworks.wizard.ResourceRetrieverImpl;

public enum InstallResourceKeys {
    ITEM_WITH_ARCH_QUALIFICATION("item.with.arch.qualification");

    private final String key;

    InstallResourceKeys(final String key) {
        this.key = key;
    }

    public String getString(final Object... args) {
        return ResourceRetrieverImpl.forFramework().getResource(key, args);
    }
}
