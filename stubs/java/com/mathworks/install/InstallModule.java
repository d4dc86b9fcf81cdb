package com.mathworks.install;

// Stand-in for the installer framework's install module (the framework can't be had): binds the
// installer's configuration, the file IO and the command factory (the ValidatedFik comes from the
// installer's own module).

import com.google.inject.AbstractModule;
import com.mathworks.install.command.CommandFactory;
import com.mathworks.install.service.ServiceFactory;
import com.mathworks.installwizard.AbstractMathworksInstallConfiguration;
import com.mathworks.instutil.IO;

public class InstallModule extends AbstractModule {

    private final AbstractMathworksInstallConfiguration configuration;

    public InstallModule(final AbstractMathworksInstallConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        bind(AbstractMathworksInstallConfiguration.class).toInstance(configuration);
        bind(IO.class).toInstance(new IO());
        bind(CommandFactory.class).toInstance(new CommandFactory());
        bind(ServiceFactory.class).toInstance(new ServiceFactory() {
        });
    }
}
