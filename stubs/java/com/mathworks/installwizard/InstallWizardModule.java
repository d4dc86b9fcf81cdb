package com.mathworks.installwizard;

// Stand-in for the installer framework's wizard module (the framework can't be had): the wizard
// is the console install run.

import com.google.inject.AbstractModule;
import com.mathworks.wizard.Wizard;

public class InstallWizardModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Wizard.class).to(ConsoleInstallWizard.class);
    }
}
