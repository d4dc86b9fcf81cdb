/*
 * Supplies the student answers to the MATLAB install configuration hooks: the default folder and
 * version names, which activation usage types are supported or can be activated, the extra
 * resource bundle, the hyperlink client identifier and the post-install commands. Activation is
 * handed to StartActivator. Deactivation, extra Start menu shortcuts and extra requirement checks
 * do nothing, and Simulink notes are empty. After install, every run gets the add-on license
 * command, plus the insttype.ini command when MATLAB is among the selected products.
 */
package com.mathworks.studentinstaller;

import com.mathworks.activation.StartActivator;
import com.mathworks.install.InstallerRequirements;
import com.mathworks.install.Product;
import com.mathworks.install.command.Command;
import com.mathworks.install.command.CommandFactory;
import com.mathworks.install.condition.ProductConditions;
import com.mathworks.install.exception.InstallerRequirementNotSatisfiedException;
import com.mathworks.installwizard.AbstractMatlabInstallConfiguration;
import com.mathworks.installwizard.model.ActivationCommandLineArgument;
import com.mathworks.instutil.IO;
import com.mathworks.instutil.InstutilResourceKeys;
import com.mathworks.studentinstaller.resources.StudentResourceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

/**
 * Student version of configuration for MATLAB installations.
 */
public final class StudentMatlabInstallConfiguration extends AbstractMatlabInstallConfiguration {

    /**
     * A zero-length array has no elements to change, so this one instance is returned on every
     * call instead of a new one.
     */
    private static final Command[] NO_COMMANDS = new Command[0];
    private static final String[] NO_NOTES = new String[0];
    private static final String STUDENT_CORE = "student_core";
    private static final String STUDENT_ADDON = "student_addon";
    private static final String STUDENT_USAGE_ID = "student";
    private static final String STUDENT_VERSION_CLIENT_IDENTIFIER = "sv";

    @Override
    public String getDefaultDirectoryName() {
        // With a release string R this gives "R Student", which is also the base of the version
        // string below.
        return InstutilResourceKeys.RELEASE.getString() + " Student";
    }

    @Override
    protected String getReleaseAndVersionString() {
        // For release R this gives "R Student Version".
        return getDefaultDirectoryName() + " Version";
    }

    @Override
    public void activateInstallation(final Properties activationProperies) {
        // Only the root entry is forwarded: StartActivator receives a two-element array, the root
        // key followed by that key's value from the properties.
        final String rootKey = ActivationCommandLineArgument.ROOT.get();
        StartActivator.main(new String[]{rootKey, activationProperies.getProperty(rootKey)});
    }

    @Override
    public boolean isSupported(final String activationUsageType) {
        // The match ignores case, so "STUDENT_CORE" and "Student_Addon" are both supported.
        return STUDENT_CORE.equalsIgnoreCase(activationUsageType) || STUDENT_ADDON.equalsIgnoreCase(activationUsageType);
    }

    @Override
    public void deactivateInstallation(final String[] uninstallRoots) {
        // No implementation for student
    }

    @Override
    public String getUsageId() {
        return STUDENT_USAGE_ID;
    }

    @Override
    public String getUsageString() {
        return StudentResourceKey.STUDENT_USAGE.getString();
    }

    @Override
    public void activateInstallation(final String[] args) {
        StartActivator.main(args);
    }

    @Override
    public boolean canActivate(final String activationUsageType) {
        // Only the core usage type can be activated here, so an add-on type passes isSupported but
        // canActivate returns false.
        return STUDENT_CORE.equalsIgnoreCase(activationUsageType);
    }

    @Override
    public String[] getAdditionalBaseNames() {
        // This is the same base name that StudentInstallerModule gives to its ResourceRetriever
        // and that StudentResourceKey loads.
        return new String[]{"com.mathworks.studentinstaller.resources.RES_Student"};
    }

    @Override
    public String getHyperlinkClientIdentifier() {
        return STUDENT_VERSION_CLIENT_IDENTIFIER;
    }

    @Override
    protected Command[] createAdditionalStartMenuShortcutCommands(
        final String lastReleaseAndVersion, final CommandFactory commandFactory,
        final String productAlias) { return NO_COMMANDS; }

    @Override
    protected void checkAdditionalMatlabInstallerRequirements(
        final InstallerRequirements requirements) throws
        InstallerRequirementNotSatisfiedException {
    }

    @Override
    protected Command[] getAdditionalPostInstallCommands(final String destinationBase,
                                                         final Product[] selectedProducts,
                                                         final IO io) {
        // The license command is added first and for every selection; products without an entry
        // are skipped when it runs.
        final Collection<Command> commands = new ArrayList<Command>();
        commands.add(new StudentAddOnLicenseCommand(io, selectedProducts));
        // The MATLAB condition is checked against the destination and the whole selection, and
        // only when it holds is the install type file written.
        if (ProductConditions.MATLAB.isSatisfied(destinationBase, Arrays.asList(selectedProducts))) {
            commands.add(new WriteInsttypeIniFileCommand(io));
        }
        // The array is sized to the list, so it holds one or two commands.
        return commands.toArray(new Command[commands.size()]);
    }

    @Override
    protected String[] getSimulinkNotes(final int productNumber, final String os,
                                        final String language) {
        return NO_NOTES;
    }

    @Override
    public String getUninstallProgramsEntryName() {
        return "Matlab SV";
    }
}
