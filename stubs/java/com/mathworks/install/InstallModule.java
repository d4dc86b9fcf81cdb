package com.mathworks.install;

// Stand-in for the installer framework's install module (the framework can't be had): binds the
// installer's configuration, the file IO, the command factory and a ValidatedFik for a run with
// no key, which allows no product and no activation (an installer's own module replaces it).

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
        bind(ValidatedFik.class).toInstance(new ValidatedFik() {
            @Override
            public String get() {
                return "";
            }

            @Override
            public boolean canActivate() {
                return false;
            }
        });
        bind(IO.class).toInstance(new IO());
        bind(CommandFactory.class).toInstance(new CommandFactory());
        bind(ServiceFactory.class).toInstance(new ServiceFactory() {
        });
    }
}
