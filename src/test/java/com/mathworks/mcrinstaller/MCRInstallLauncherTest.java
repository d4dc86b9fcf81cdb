/*
 * Runs MCRInstallLauncher.main end to end through the InstallerRun rule, which gives each test a
 * fresh root folder, captures the printed output and exposes the registry the run wrote. The tests
 * read back what the install leaves in its folder: the product list, the journal of post-install
 * commands and the printed setup notes. They also check the exit status that
 * MCRInstallLauncher.getExitStatus reports.
 */
package com.mathworks.mcrinstaller;

import com.mathworks.installwizard.InstallerRun;
import com.mathworks.instutil.PlatformImpl;
import com.mathworks.wizard.ExitStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The runtime installer's jobs, each run from MCRInstallLauncher.main into a fresh folder.
 */
public class MCRInstallLauncherTest {

    @Rule
    public final InstallerRun installer = new InstallerRun();

    private String run(final String... args) {
        return installer.run(() -> MCRInstallLauncher.main(args));
    }

    private File defaultInstall() {
        // The default install folder is the version folder v100 under a runtime folder spelled
        // with an underscore, unlike the spaced name the Windows case of MCRInstallConfiguration
        // gives.
        return new File(installer.root(), "MATLAB/MCR_Runtime/v100");
    }

    private static String installed(final File folder) throws Exception {
        // Trimmed, so a line end after the product id does not affect the comparison.
        return FileUtils.readFileToString(new File(folder, "installed_products.txt"), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void startsOfflineAndGivesTheOutcomeOnlyWhenTheRunEnds() {
        // Without -agreeToLicense the run fails.
        run("-products", "1000");
        assertEquals(ExitStatus.FAILED.getExitCode(), MCRInstallLauncher.getExitStatus());

        final String output = installer.run(() -> MCRInstallLauncher.main(new String[]{"-products", "1000",
            "-agreeToLicense", "yes"}), MCRInstallLauncher::getExitStatus);
        assertTrue(output, output.startsWith("Connection mode: OFFLINE_ONLY"));
        assertEquals(ExitStatus.FAILED.getExitCode(), installer.watchedAtInstall);
        assertEquals(ExitStatus.SUCCESS.getExitCode(), MCRInstallLauncher.getExitStatus());
    }

    @Test
    public void installsIntoTheDefaultOrTheGivenFolderWithTheVersionFolderOnce() throws Exception {
        run("-products", "1000", "-agreeToLicense", "yes");
        assertEquals("1000", installed(defaultInstall()));

        final File given = new File(installer.newFolder(), "v100");
        // The given folder already ends in v100. Finding the product list directly in it shows
        // that no second version folder is added.
        final String output = run("-products", "1000", "-agreeToLicense", "yes", "-destinationFolder", given.getPath());
        assertTrue(output, output.contains("Installation folder: " + given.getPath() + "\n"));
        assertEquals("1000", installed(given));
    }

    @Test
    public void installsOnlyWhatTheKeyAllows() throws Exception {
        run("-products", "35,1000,7", "-agreeToLicense", "yes");
        // Products 35 and 7 are dropped, and only 1000 is installed.
        assertEquals("1000", installed(defaultInstall()));

        // Clears the first run's folder so the existence check below sees only what this run
        // creates.
        FileUtils.deleteDirectory(installer.root());
        final String output = run("-products", "35", "-agreeToLicense", "yes");
        assertTrue(output, output.contains("nothing was installed"));
        assertEquals(ExitStatus.FAILED.getExitCode(), MCRInstallLauncher.getExitStatus());
        // A run that installs nothing fails and leaves no root folder behind.
        assertFalse(installer.root().exists());
    }

    @Test
    public void runsThePostInstallCommandsInOrder() throws Exception {
        run("-products", "1000", "-agreeToLicense", "yes");
        // Journal paths use forward slashes, and folder paths end in a slash.
        final String p = defaultInstall().getPath() + "/";
        // assertEquals on the list checks the order as well as the lines. The framework line
        // carries the text of the DOT_NET_BUILDER_MCR_WARNING resource.
        assertEquals(Arrays.asList(
            "system path insert: " + p + "runtime/",
            "assembly framework: " + MCRResourceKeys.DOT_NET_BUILDER_MCR_WARNING.getString(),
            "assembly install: " + p + "toolbox/dotnetbuilder/bin/v2.0/MWArray.dll",
            "assembly install: " + p + "toolbox/dotnetbuilder/bin/v2.0/WebFiguresService.dll",
            "assembly folder register: DotNetBuilder = " + p + "toolbox/dotnetbuilder/bin/v2.0/",
            "dll register: " + p + "runtime/mwcomutil.dll",
            "dll register: " + p + "runtime/mwcommgr.dll"),
            FileUtils.readLines(new File(defaultInstall(), "install_journal.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void printsThisPlatformsFourSetupNotesWithTheInstallFolder() {
        final String output = run("-products", "1000", "-agreeToLicense", "yes");
        final ResourceBundle texts = ResourceBundle.getBundle("com.mathworks.mcrinstaller.resources.RES_MCRinstaller");
        // Locale.ENGLISH keeps the lower-casing of the architecture name from depending on the
        // default locale.
        final String arch = new PlatformImpl().getArch().name().toLowerCase(Locale.ENGLISH);
        final StringBuilder notes = new StringBuilder();
        for (String key : new String[]{".readme1.txt", ".readme1.cmd", ".readme2.txt", ".readme2.cmd"}) {
            // Each note is the bundle text for this architecture with the default install path
            // filled in as its first argument, ended by a newline. The output must hold all four
            // back to back in this order.
            notes.append(MessageFormat.format(texts.getString(arch + key), defaultInstall().getPath())).append('\n');
        }
        assertTrue(output, output.contains(notes));
    }

    @Test
    public void showsTheAgreementBeforeInstallingAndRecordsTheUninstallEntry() throws Exception {
        final String output = run("-products", "1000", "-agreeToLicense", "yes");
        // The agreement text must appear before the installed report.
        assertTrue(output, output.indexOf("Licence agreement (placeholder") < output.indexOf("Installed:"));
        final Properties registry = installer.registry();
        assertEquals("R2000a", registry.getProperty("uninstall/MCR Runtime/DisplayVersion"));
        assertEquals("MCR Runtime R2000a", registry.getProperty("uninstall/MCR Runtime/DisplayName"));
    }
}
