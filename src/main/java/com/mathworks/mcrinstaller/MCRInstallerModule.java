/*
 * Guice override module that binds ValidatedFik to ValidatedFikMCR, ResourceRetriever to the
 * instance given at construction, and Platform to a new PlatformImpl.
 */
package com.mathworks.mcrinstaller;

import com.google.inject.AbstractModule;
import com.mathworks.install.ValidatedFik;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.PlatformImpl;
import com.mathworks.wizard.ResourceRetriever;

final class MCRInstallerModule extends AbstractModule {

    private final ResourceRetriever resourceRetriever;
    
    MCRInstallerModule(ResourceRetriever retriever) {
        resourceRetriever = retriever;
    }
    
    @Override
    protected void configure() {
        bind(ValidatedFik.class).to(ValidatedFikMCR.class);
        bind(ResourceRetriever.class).toInstance(resourceRetriever);
        bind(Platform.class).toInstance(new PlatformImpl());
    }

}
