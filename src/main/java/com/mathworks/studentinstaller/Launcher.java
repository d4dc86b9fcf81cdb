package com.mathworks.studentinstaller;

import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.mathworks.install.InstallModule;
import com.mathworks.installwizard.InstallWizardModule;
import com.mathworks.installwizard.InstallerModule;
import com.mathworks.installwizard.model.ModelModule;
import com.mathworks.wizard.AbstractLauncher;
import com.mathworks.wizard.ExitStatus;
import com.mathworks.wizard.PropertyKey;
import com.mathworks.wizard.model.ConnectionMode;

import java.util.Collection;

/**
 * Student installer launcher class. Launches installer UI with default student settings.
 */
public final class Launcher extends AbstractLauncher {

    // Exit status of the installer.
    private static int exitStatus = ExitStatus.FAILED.getExitCode();

    /**
     * Main method of installer.
     *
     * @param initialCommandLineArgs Initial command line arguments.
     */
    public static void main(final String[] initialCommandLineArgs) {
        final Launcher launcher = new Launcher();
        // Blocks until the installer finishes, so the exit code is only recorded after the run
        // completes.
        launcher.launchStandalone(initialCommandLineArgs, new Module[0]);
        exitStatus = launcher.waitForExitCode();
    }

    /**
     * Returns the exit status of the last run of the installer.
     *
     * @return The exit code, or the failure code if the installer has not finished.
     */
    public static int getExitStatus() {
        return exitStatus;
    }

    @Override
    protected void addAdditionalArguments(final Collection<String> initialCommandLineArgs) {
        // Forces the student installer into offline-only connection mode by appending the flag and
        // its value as two separate arguments, in this order.
        initialCommandLineArgs.add('-' + PropertyKey.CONNECTION_MODE.get());
        initialCommandLineArgs.add(ConnectionMode.OFFLINE_ONLY.toString());
    }

    @Override
    protected Module[] getModules() {
        // Student bindings override any matching bindings from the base modules, so the student
        // ValidatedFik and resource retriever replace the defaults.
        return new Module[]{Modules.override(
            new InstallerModule(),
            new InstallWizardModule(),
            new InstallModule(new StudentMatlabInstallConfiguration()),
            new ModelModule()).with(new StudentInstallerModule())};
    }
}
