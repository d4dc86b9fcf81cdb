package com.mathworks.installwizard;

// Stand-in for the installer framework's installer module (the framework can't be had): binds
// the platform, the installer and the registry (a file: the system property installer.registry,
// by default ~/.installer/registry.properties).

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.mathworks.install.Installer;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.PlatformImpl;
import com.mathworks.instutil.Registry;

import java.io.File;

public class InstallerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Platform.class).to(PlatformImpl.class);
        bind(Installer.class).in(Singleton.class);
        bind(Registry.class).toInstance(new Registry(new File(System.getProperty("installer.registry",
                System.getProperty("user.home") + File.separator + ".installer" + File.separator + "registry.properties"))));
    }
}
