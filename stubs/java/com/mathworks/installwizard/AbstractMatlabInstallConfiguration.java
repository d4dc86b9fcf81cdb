package com.mathworks.installwizard;

// Stand-in for the installer framework's configuration of the main product's installers (the
// framework can't be had): it routes the framework's hooks to the narrower ones a subclass fills
// in, and gives plain bodies to the rest (folder "MATLAB/<default directory name>", no version
// folder, no shortcuts, no uninstall options, folder always changeable, release from
// InstutilResourceKeys.RELEASE).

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
import com.mathworks.instutil.InstutilResourceKeys;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.PlatformImpl;
import com.mathworks.instutil.Registry;
import com.mathworks.net.hyperlink.HyperlinkProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public abstract class AbstractMatlabInstallConfiguration extends AbstractMathworksInstallConfiguration {

    private static final Command[] NO_COMMANDS = new Command[0];
    private static final String APPLICATION_NAME = "MATLAB";

    protected abstract Command[] createAdditionalStartMenuShortcutCommands(String lastReleaseAndVersion,
                                                                           CommandFactory commandFactory,
                                                                           String productAlias);

    protected abstract void checkAdditionalMatlabInstallerRequirements(InstallerRequirements requirements)
            throws InstallerRequirementNotSatisfiedException;

    protected abstract Command[] getAdditionalPostInstallCommands(String destinationBase, Product[] selectedProducts,
                                                                  IO io);

    protected abstract String[] getSimulinkNotes(int productNumber, String os, String language);

    protected String getReleaseAndVersionString() {
        return APPLICATION_NAME + " " + getApplicationVersion();
    }

    @Override
    public Command[] createStartMenuShortcutCommands(final CommandFactory factory, final InstallerRequirements requirements,
                                                     final Platform platform) {
        return createAdditionalStartMenuShortcutCommands(getReleaseAndVersionString(), factory, APPLICATION_NAME);
    }

    @Override
    protected void checkAdditionalInstallerRequirements(final InstallerRequirements requirements)
            throws InstallerRequirementNotSatisfiedException {
        checkAdditionalMatlabInstallerRequirements(requirements);
    }

    @Override
    public Command[] getAdditionalPostInstallCommands(final String applicationInstallationPath,
                                                      final Product[] selectedProducts, final CommandFactory commandFactory,
                                                      final ServiceFactory serviceFactory, final IO io,
                                                      final Properties props) {
        return getAdditionalPostInstallCommands(applicationInstallationPath, selectedProducts, io);
    }

    @Override
    public String[] getSetupNotes(final File temporaryInstallTree, final AvailableProduct[] productsToBeInstalled,
                                  final InstallOption[] installOptions, final HyperlinkProvider hyperlinkProvider,
                                  final String resourceBundleName) {
        final List<String> notes = new ArrayList<>();
        final String os = new PlatformImpl().getArch().name().toLowerCase(Locale.ENGLISH);
        for (AvailableProduct product : productsToBeInstalled) {
            notes.addAll(Arrays.asList(getSimulinkNotes(product.getProductNumber(), os,
                    Locale.getDefault().getLanguage())));
        }
        return notes.toArray(new String[0]);
    }

    @Override
    public String getDefaultInstallationDirectory(final Platform platform) {
        return APPLICATION_NAME + File.separator + getDefaultDirectoryName();
    }

    @Override
    public String getInstallationPath(final String nondeterministicPath) {
        return nondeterministicPath;
    }

    @Override
    public Command[] getPreInstallCommands(final String installationPath, final Product[] selectedProducts,
                                           final CommandFactory commandFactory, final ServiceFactory serviceFactory) {
        return NO_COMMANDS;
    }

    @Override
    public Command[] createDesktopShortcutCommands(final String desktopPath, final CommandFactory factory,
                                                   final InstallerRequirements requirements) {
        return NO_COMMANDS;
    }

    @Override
    public Command[] createSymbolicLinkCommands(final Product[] selectedProducts, final String installationPath,
                                                final InstallOption platformOption, final CommandFactory commandFactory) {
        return NO_COMMANDS;
    }

    @Override
    public Command[] getAdditionalPostUninstallCommands(final String primaryInstallTree,
                                                        final Product[] sortedSelectedProductsToUninstall,
                                                        final CommandFactory commandFactory, final IO io) {
        return NO_COMMANDS;
    }

    @Override
    public InstallOption[] getUninstallOptions(final InstallOption... defaultUninstallOptions) {
        return defaultUninstallOptions;
    }

    @Override
    public boolean canChooseTypicalOrCustom() {
        return true;
    }

    @Override
    public boolean canChangeFolder(final Platform platform, final Registry registry, final Installer installer) {
        return true;
    }

    @Override
    public boolean shouldAllowFolderChangeIfAlreadyInstalled(final Platform platform) {
        return true;
    }

    @Override
    public boolean alwaysUseDefaultInstallFolderModel() {
        return false;
    }

    @Override
    public String getUninstallProgramsEntryName() {
        return APPLICATION_NAME;
    }

    @Override
    public String getUninstallProgramsEntryVersion() {
        return getApplicationVersion();
    }

    @Override
    public String getUninstallProgramsEntryDisplayName() {
        return getReleaseAndVersionString();
    }

    @Override
    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    @Override
    protected String getApplicationVersion() {
        return InstutilResourceKeys.RELEASE.getString();
    }

    @Override
    protected String getPathToRegister(final String applicationInstallationPath) {
        return applicationInstallationPath;
    }

    @Override
    protected void checkAdditionalUninstallerRequirements(final InstallerRequirements requirements) {
    }
}
