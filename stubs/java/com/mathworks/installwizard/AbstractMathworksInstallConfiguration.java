package com.mathworks.installwizard;

// Stand-in for the installer framework's install configuration (the framework can't be had):
// the hooks an installer fills in, run by ConsoleInstallWizard. The application's location is
// kept in the Registry under "<application name>/<application version>/location".

import com.mathworks.install.AvailableProduct;
import com.mathworks.install.InstallOption;
import com.mathworks.install.Installer;
import com.mathworks.install.InstallerRequirements;
import com.mathworks.install.Product;
import com.mathworks.install.command.Command;
import com.mathworks.install.command.CommandFactory;
import com.mathworks.install.exception.InstallerRequirementNotSatisfiedException;
import com.mathworks.install.service.ServiceFactory;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.Registry;
import com.mathworks.net.hyperlink.HyperlinkProvider;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public abstract class AbstractMathworksInstallConfiguration {

    public abstract void activateInstallation(Properties activationProperties);

    public abstract void activateInstallation(String[] args);

    public abstract void deactivateInstallation(String[] uninstallRoots);

    public abstract boolean canActivate(String usageType);

    public abstract String getDefaultDirectoryName();

    public abstract String getDefaultInstallationDirectory(Platform platform);

    public abstract String getInstallationPath(String nondeterministicPath);

    public abstract Command[] createStartMenuShortcutCommands(CommandFactory factory, InstallerRequirements requirements,
                                                              Platform platform);

    public abstract Command[] createDesktopShortcutCommands(String desktopPath, CommandFactory factory,
                                                            InstallerRequirements requirements);

    public abstract Command[] createSymbolicLinkCommands(Product[] selectedProducts, String installationPath,
                                                         InstallOption platformOption, CommandFactory commandFactory);

    public abstract String[] getSetupNotes(File temporaryInstallTree, AvailableProduct[] productsToBeInstalled,
                                           InstallOption[] installOptions, HyperlinkProvider hyperlinkProvider,
                                           String resourceBundleName);

    public abstract Command[] getPreInstallCommands(String installationPath, Product[] selectedProducts,
                                                    CommandFactory commandFactory, ServiceFactory serviceFactory);

    public abstract Command[] getAdditionalPostInstallCommands(String applicationInstallationPath,
                                                               Product[] selectedProducts, CommandFactory commandFactory,
                                                               ServiceFactory serviceFactory, IO io, Properties props);

    public abstract Command[] getAdditionalPostUninstallCommands(String primaryInstallTree,
                                                                 Product[] sortedSelectedProductsToUninstall,
                                                                 CommandFactory commandFactory, IO io);

    public abstract boolean isSupported(String usageType);

    public abstract String getUsageId();

    public abstract String getUsageString();

    public abstract String[] getAdditionalBaseNames();

    public abstract InstallOption[] getUninstallOptions(InstallOption... defaultUninstallOptions);

    public abstract boolean canChooseTypicalOrCustom();

    public abstract boolean canChangeFolder(Platform platform, Registry registry, Installer installer);

    public abstract boolean shouldAllowFolderChangeIfAlreadyInstalled(Platform platform);

    public abstract boolean alwaysUseDefaultInstallFolderModel();

    public abstract String getUninstallProgramsEntryName();

    public abstract String getUninstallProgramsEntryVersion();

    public abstract String getUninstallProgramsEntryDisplayName();

    public abstract String getHyperlinkClientIdentifier();

    public boolean requiresLicenseAgreement() {
        return false;
    }

    protected abstract String getApplicationName();

    protected abstract String getApplicationVersion();

    protected abstract String getPathToRegister(String applicationInstallationPath);

    /**
     * A path to the agreement text on the installer's class path.
     */
    protected String getLicenseAgreementPath() {
        return null;
    }

    protected abstract void checkAdditionalInstallerRequirements(InstallerRequirements requirements)
            throws InstallerRequirementNotSatisfiedException;

    protected abstract void checkAdditionalUninstallerRequirements(InstallerRequirements requirements)
            throws InstallerRequirementNotSatisfiedException;

    protected final boolean isApplicationLocationStoredInRegistry(final Registry registry) {
        return getApplicationLocation(registry) != null;
    }

    protected final String getApplicationLocation(final Registry registry) {
        return registry.getValue(locationKey());
    }

    final void registerApplicationLocation(final Registry registry, final String applicationInstallationPath)
            throws IOException {
        registry.setValue(locationKey(), getPathToRegister(applicationInstallationPath));
    }

    private String locationKey() {
        return getApplicationName() + "/" + getApplicationVersion() + "/location";
    }
}
