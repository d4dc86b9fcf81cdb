/*
 * Supplies the student Guice bindings; Launcher passes this module to Modules.override over the
 * installer, wizard, install and model modules, so its bindings take the place of theirs for the
 * same types.
 */
package com.mathworks.studentinstaller;

import com.google.inject.AbstractModule;
import com.mathworks.install.ValidatedFik;
import com.mathworks.wizard.ResourceRetriever;
import com.mathworks.wizard.ResourceRetrieverImpl;

/**
 * Guice module to set up student installer with required injectables.
 */
final class StudentInstallerModule extends AbstractModule {

    private static final String STUDENT_RESOURCE_BASE_NAME =
        "com.mathworks.studentinstaller.resources.RES_Student";

    @Override
    protected void configure() {
        // Student installs use a key that is empty, updates no products, and allows activation and
        // installation of any product.
        bind(ValidatedFik.class).to(ValidatedFikStudent.class);
        bind(ResourceRetriever.class).toInstance(
            new ResourceRetrieverImpl(new String[]{STUDENT_RESOURCE_BASE_NAME}));
    }
}
