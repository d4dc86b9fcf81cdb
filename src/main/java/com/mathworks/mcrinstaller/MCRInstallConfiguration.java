/*
 * Supplies the installer framework with the settings and command lists for installing this runtime
 * product. Many hooks return an empty command or option array, false, or do nothing, so shortcuts,
 * activation, pre-install and uninstall extras are turned off. The real work is in the
 * post-install commands, the version-folder path handling and the folder-change rule.
 * getInstallationPath appends the version folder and getPathToRegister strips it again, so both
 * must read the same MCR_VERSION string. Names, versions, notes and the license path all come from
 * MCRResourceKeys, resolved for the running architecture.
 */
package com.mathworks.mcrinstaller;

import com.mathworks.install.AvailableProduct;
import com.mathworks.install.InstallOption;
import com.mathworks.install.Installer;
import com.mathworks.install.InstallerRequirements;
import com.mathworks.install.LoggingCommandErrorHandler;
import com.mathworks.install.Product;
import com.mathworks.install.command.Command;
import com.mathworks.install.command.CommandFactory;
import com.mathworks.install.exception.InstallerRequirementNotSatisfiedException;
import com.mathworks.install.resources.InstallResourceKeys;
import com.mathworks.install.service.ServiceFactory;
import com.mathworks.installwizard.AbstractMathworksInstallConfiguration;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.Platform;
import com.mathworks.instutil.Registry;
import com.mathworks.net.hyperlink.HyperlinkProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

/**
 * MCR Installation Configuration. 
 */
public final class MCRInstallConfiguration extends AbstractMathworksInstallConfiguration {

    /**
     * getUsageId reports this id and isSupported accepts it, so the id reported and the id
     * accepted stay the same.
     */
    private static final String MCR_USAGE_ID = "mcr";
    /**
     * Shared zero-length arrays returned by the hooks that add nothing, so callers get an empty
     * array rather than null.
     */
    private static final Command[] NO_COMMANDS = new Command[0];
    private static final InstallOption[] NO_INSTALL_OPTIONS = new InstallOption[0];
	
    /**
     * Activation does nothing for this product, which matches canActivate returning false.
     */
    @Override
    public final void activateInstallation(final Properties activationProperties) {

    }

    @Override
    public final String getDefaultDirectoryName() {
        // The localized product name doubles as the default folder name, and
        // getDefaultInstallationDirectory builds on it.
        return getApplicationName();
    }

    @Override
    public final Command[] createStartMenuShortcutCommands(CommandFactory factory, InstallerRequirements requirements, Platform platform) {
        return NO_COMMANDS;
    }

    @Override
    public final Command[] createDesktopShortcutCommands(String desktopPath, CommandFactory factory, InstallerRequirements requirements) {
        return NO_COMMANDS;
    }

    @Override
    public final String[] getSetupNotes(final File temporaryInstallTree, final AvailableProduct[] productsToBeInstalled, final InstallOption[] installOptions,
            final HyperlinkProvider hyperlinkProvider, final String resourceBundleName) {
        // Four notes in a fixed order, each formatted with the absolute path of the temporary
        // install tree. The keys resolve per architecture, so on glnxa64 the keys
        // glnxa64.readme1.txt, glnxa64.readme1.cmd and so on are used. The other parameters are
        // ignored.
        final Collection<String> notes = new ArrayList<>();
        notes.add(MCRResourceKeys.MCR_NOTE1.getString(temporaryInstallTree.getAbsolutePath()));
        notes.add(MCRResourceKeys.MCR_NOTE1_COMMAND.getString(temporaryInstallTree.getAbsolutePath()));
        notes.add(MCRResourceKeys.MCR_NOTE2.getString(temporaryInstallTree.getAbsolutePath()));
        notes.add(MCRResourceKeys.MCR_NOTE2_COMMAND.getString(temporaryInstallTree.getAbsolutePath()));
        return notes.toArray(new String[notes.size()]);
    }

    @Override
    public final String getInstallationPath(final String nondeterministicPath) {
        final File installationPath = new File(nondeterministicPath);
        final String version = MCRResourceKeys.MCR_VERSION.getString();
        // Appends the version folder unless the chosen path already ends in it, so applying the
        // method twice does not nest folders. With version "v1", "/opt/x" gives "/opt/x/v1", while
        // "/opt/x/v1" is returned as is. equalsOnSystem ignores case on Windows only.
        if (FilenameUtils.equalsOnSystem(installationPath.getName(), version)) {
            return nondeterministicPath;
        } else {
            return new File(nondeterministicPath, version).getPath();
        }
    }

    @Override
    public final Command[] getPreInstallCommands(final String installationPath, final Product[] selectedProducts, final CommandFactory commandFactory, final ServiceFactory serviceFactory) {
        return NO_COMMANDS;
    }

    @Override
    public final Command[] getAdditionalPostInstallCommands(final String applicationInstallationPath, final Product[] selectedProducts, final CommandFactory commandFactory, final ServiceFactory serviceFactory, final IO io, final Properties props) {
        // Commands run in list order: the runtime folder goes onto the system path, then the
        // assembly framework command, then DLL registration.
        final Collection<Command> additionalCommands = new ArrayList<>();
        // buildPath leaves a trailing separator, giving "<install>/runtime/". The same string is
        // used for the system path entry and for DLL registration.
        final String runtimeDir = buildPath(applicationInstallationPath, "runtime");
        additionalCommands.add(commandFactory.createInsertPathIntoSystemPathCommand(runtimeDir, ""));
        // These two commands are not added to the result directly. They become the inner commands
        // of the framework command created below, together with the warning text and a
        // LoggingCommandErrorHandler.
        final Collection<Command> registerAssemblyCommands = new ArrayList<>();
        // Resolves to "<install>/toolbox/dotnetbuilder/bin/v2.0/", with a trailing separator.
        final String assemblyFolder = buildPath(applicationInstallationPath, "toolbox", "dotnetbuilder", "bin", "v2.0");
        registerAssemblyCommands.add(commandFactory.createInstallAssemblyFilesCommand(assemblyFolder, new String[]{"MWArray.dll",
                "WebFiguresService.dll"}));
        registerAssemblyCommands.add(commandFactory.createRegisterAssemblyFolderCommand("DotNetBuilder", assemblyFolder));
        Command cmd = commandFactory.createAssemblyFrameworkCommand(MCRResourceKeys.DOT_NET_BUILDER_MCR_WARNING.getString(), new LoggingCommandErrorHandler(), 
        		 registerAssemblyCommands.toArray(new Command[registerAssemblyCommands.size()]));
        additionalCommands.add(cmd);
        
        // Registers the two named DLLs found in the runtime folder; this is added last.
        final Command registerDllCmd = commandFactory.createRegisterDllsCommand(runtimeDir, new String[] {
    		"mwcomutil.dll", "mwcommgr.dll"
        });
        
        additionalCommands.add(registerDllCmd);
        return additionalCommands.toArray(new Command[additionalCommands.size()]);
    }

    @Override
    public final boolean isSupported(final String usageFileValue) {
       // The match ignores case, so "MCR" is accepted too; a null value gives false.
       return MCR_USAGE_ID.equalsIgnoreCase(usageFileValue);
    }

    @Override
    public final String getDefaultInstallationDirectory(final Platform platform) {
        // Gives a path relative to a fixed top-level folder. Off Windows, spaces in the product
        // name become underscores, so a name "A B" yields "A_B".
        if (platform.isWindows()) {
            return "MATLAB" + File.separator + getDefaultDirectoryName();
        } else {
            return "MATLAB" + File.separator + getDefaultDirectoryName().replaceAll(" ", "_");                
        }
    }

    @Override
    public final Command[] getAdditionalPostUninstallCommands(final String primaryInstallTree, final Product[] sortedSelectedProductsToUninstall, final CommandFactory commandFactory, final IO io) {
        return NO_COMMANDS;
    }

    /**
     * Uninstalling needs no deactivation step.
     */
    @Override
    public final void deactivateInstallation(final String[] uninstallRoots) {
    }

    @Override
    public final String getUsageId() {
        return MCR_USAGE_ID;
    }
    
    @Override
    public final String getUsageString() {
        return getApplicationName();
    }

    @Override
    public final void activateInstallation(final String[] uninstallRoots) {
        // Not supported
    }

    @Override
    public final boolean canActivate(final String productName) {
        // Activation is refused for every product name.
        return false;
    }

    @Override
    public final String[] getAdditionalBaseNames() {
        // The same bundle base name is used by MCRResourceKeys and by the launcher's resource
        // retriever.
        return new String[]{"com.mathworks.mcrinstaller.resources.RES_MCRinstaller"};
    }

    @Override
    public final InstallOption[] getUninstallOptions(final InstallOption... defaultUninstallOptions) {
        return NO_INSTALL_OPTIONS;
    }

    @Override
    public final boolean canChooseTypicalOrCustom() {
        return false;
    }

    /**
     * Off Windows, shouldAllowFolderChangeIfAlreadyInstalled is true, so the result is true. On
     * Windows with no stored location it is also true. With a stored location, that location is
     * passed through getInstallationPath, which adds the version folder, and the change is allowed
     * only if no selected product is installed there.
     */
    @Override
    public final boolean canChangeFolder(final Platform platform, final Registry registry, final Installer installer) {
        
        //Where a folder change is not always allowed, it is only allowed if no MCR
        //is installed at the location stored in the registry.
        if (!shouldAllowFolderChangeIfAlreadyInstalled(platform) && isApplicationLocationStoredInRegistry(registry)) {
            final File applicationLocation = new File(getInstallationPath(getApplicationLocation(registry)));
            return !mcrAlreadyInstalled(applicationLocation, installer);
        } else {
            return true;
        }
    }
    
    private boolean mcrAlreadyInstalled(final File applicationLocation, final Installer installer) {
        // Any selected product found already installed at that location counts as an existing
        // installation; an empty array means none.
        final AvailableProduct[] selectedProductsAlreadyInstalled = installer.getSelectedProductsAlreadyInstalled(applicationLocation);
        return selectedProductsAlreadyInstalled.length > 0;
    }

    @Override
    protected final String getApplicationName() {
        return MCRResourceKeys.PRODUCT_NAME.getString();
    }

    @Override
    protected final String getPathToRegister(final String applicationInstallationPath) {
        // Inverse of getInstallationPath: a trailing separator plus version folder is cut off so
        // the parent directory is registered; a version folder earlier in the path stays.
        final String version = File.separator + MCRResourceKeys.MCR_VERSION.getString();
        // With separator "/" and version "v1", "/opt/x/v1" gives "/opt/x", while "/opt/x/v1/" with
        // its trailing separator is returned unchanged. lastIndexOf finds the final occurrence,
        // which endsWith has just confirmed.
        if (applicationInstallationPath.endsWith(version)) {
            return applicationInstallationPath.substring(0, applicationInstallationPath.lastIndexOf(version));
        } else {
            return applicationInstallationPath;
        }
    }

    /**
     * Adds no checks beyond the base class and never throws.
     */
    @Override
    protected final void checkAdditionalInstallerRequirements(final InstallerRequirements requirements) throws InstallerRequirementNotSatisfiedException {
    }

    @Override
    protected final void checkAdditionalUninstallerRequirements(final InstallerRequirements requirements) throws InstallerRequirementNotSatisfiedException {
    }

    /**
     * Both the application version and the uninstall entry version read RELEASE_NUM.
     */
    @Override
    protected final String getApplicationVersion() {
        return MCRResourceKeys.RELEASE_NUM.getString();
    }

    @Override
    public final String getUninstallProgramsEntryName() {
        return getApplicationName();
    }

    @Override
    public final String getUninstallProgramsEntryVersion() {
        return MCRResourceKeys.RELEASE_NUM.getString();
    }

    @Override
    public final String getUninstallProgramsEntryDisplayName() {
        // The display name fills a shared pattern with the product name and the release number.
        return InstallResourceKeys.ITEM_WITH_ARCH_QUALIFICATION.getString(new Object[]{getApplicationName(), MCRResourceKeys.RELEASE_NUM.getString()});
    }

    /**
     * Every element, including the last, is followed by a separator, so ("/opt/mcr", "runtime")
     * gives "/opt/mcr/runtime/". Elements are joined in the order given; callers pass the
     * installation path before the relative parts.
     */
    private static String buildPath(final String... pathElements) {
        final StringBuilder builder = new StringBuilder();
        for (String pathElement : pathElements) {
            builder.append(pathElement).append(File.separator);
        }
        return builder.toString();
    }

    @Override
    public final boolean shouldAllowFolderChangeIfAlreadyInstalled(final Platform platform) {
        // On Windows, canChangeFolder adds the registry check; elsewhere the folder can always
        // change.
        return !platform.isWindows();
    }

    @Override
    public final Command[] createSymbolicLinkCommands(final Product[] selectedProducts, final String installationPath, final InstallOption platformOption, final CommandFactory commandFactory) {
        return NO_COMMANDS;
    }

    @Override
    public final boolean alwaysUseDefaultInstallFolderModel() {
        return true;
    }
    
    @Override
    public String getHyperlinkClientIdentifier() {
        return "mr";
    }
    
    @Override
    protected final String getLicenseAgreementPath() {
        // The key is resolved per architecture; requiresLicenseAgreement always returns true.
        return MCRResourceKeys.MCR_LICENSE_AGREEMENT.getString();
    }
    
    @Override
    public boolean requiresLicenseAgreement() {
        return true;
    }

}
