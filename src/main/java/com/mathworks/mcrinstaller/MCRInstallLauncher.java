/*
 * Starts the installer wizard standalone. main builds the launcher, launches it with no extra
 * modules, then waits for the exit code and stores it in a static field that getExitStatus reads.
 * The overrides supply the Guice modules and force offline-only connection mode through an extra
 * launch argument.
 */
package com.mathworks.mcrinstaller;

import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.mathworks.install.InstallModule;
import com.mathworks.installwizard.InstallWizardModule;
import com.mathworks.installwizard.InstallerModule;
import com.mathworks.installwizard.model.ModelModule;
import com.mathworks.wizard.AbstractLauncher;
import com.mathworks.wizard.ExitStatus;
import com.mathworks.wizard.PropertyKey;
import com.mathworks.wizard.ResourceRetrieverImpl;
import com.mathworks.wizard.model.ConnectionMode;

import java.util.Collection;

/**
 * Launcher for the Installer GUI
 */
public class MCRInstallLauncher extends AbstractLauncher {
    
    /**
     * Starts as the FAILED code, so a read before main has finished reports failure.
     */
    private static int exitStatus = ExitStatus.FAILED.getExitCode();
    
    public static void main(String[] args) {
        final MCRInstallLauncher launcher = new MCRInstallLauncher();
        launcher.launchStandalone(args, new Module[0] );
        // exitStatus keeps the FAILED code until waitForExitCode returns.
        exitStatus = launcher.waitForExitCode();
    }

    /**
     * Return any exit status set during the execution of this launcher.
     */
    public static int getExitStatus() {
        return exitStatus;
    }

    @Override
    protected void addAdditionalArguments(Collection<String> launchArguments) {
        // Flag and value are added as two consecutive arguments, "-<key>" then the mode, so their
        // order matters.
        launchArguments.add('-' + PropertyKey.CONNECTION_MODE.get());
        launchArguments.add(ConnectionMode.OFFLINE_ONLY.toString());        
    }

    @Override
    protected Module[] getModules() {
        ResourceRetrieverImpl retriever = new ResourceRetrieverImpl(new String []{"com.mathworks.mcrinstaller.resources.RES_MCRinstaller"});
        // Modules.override lets the bindings in MCRInstallerModule replace matching ones from the
        // four base modules. That covers ValidatedFik, ResourceRetriever and Platform.
        // InstallModule gets a new MCRInstallConfiguration.
        return new Module[] { Modules.override(
                                             new InstallerModule(),
                                             new InstallWizardModule(),                                             
                                             new InstallModule(new MCRInstallConfiguration()),
                                             new ModelModule()
                                           ).with(
                                             new MCRInstallerModule(retriever)
                                         ) 
        };
    }

}
