/*
 * Runs Launcher.main end to end for the student installer through the InstallerRun rule, with one
 * fresh root per test. It checks the install folder, its product list, licence file and
 * insttype.ini, the uninstall entry in the registry, and how activation is handled for each usage.
 * The -usage argument picks the path: student_addon installs without activation, while
 * student_core goes on to activation.
 */
package com.mathworks.studentinstaller;

import com.mathworks.installwizard.InstallerRun;
import com.mathworks.instutil.IO;
import com.mathworks.wizard.ExitStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The student installer's jobs, each run from Launcher.main into a fresh folder.
 */
public class LauncherTest {

    @Rule
    public final InstallerRun installer = new InstallerRun();

    private String run(final String... args) {
        return installer.run(() -> Launcher.main(args));
    }

    private File install() {
        // Every install lands in this release student folder, and read resolves its paths against
        // it.
        return new File(installer.root(), "MATLAB/R2000a Student");
    }

    private String read(final String path) throws Exception {
        return FileUtils.readFileToString(new File(install(), path), StandardCharsets.UTF_8);
    }

    @Test
    public void startsOfflineAndGivesTheOutcome() {
        // The installer's own usage id is no usage type it supports.
        run("-products", "1");
        assertEquals(ExitStatus.FAILED.getExitCode(), Launcher.getExitStatus());

        final String output = installer.run(() -> Launcher.main(new String[]{"-products", "1", "-usage",
            "student_addon"}), Launcher::getExitStatus);
        assertTrue(output, output.startsWith("Connection mode: OFFLINE_ONLY"));
        assertEquals(ExitStatus.FAILED.getExitCode(), installer.watchedAtInstall);
        assertEquals(ExitStatus.SUCCESS.getExitCode(), Launcher.getExitStatus());
    }

    @Test
    public void installsIntoTheReleaseStudentFolderUnderTheReleaseAndVersionName() throws Exception {
        run("-products", "1", "-usage", "student_addon");
        assertTrue(install().isDirectory());
        assertEquals("R2000a Student Version", installer.registry().getProperty("uninstall/Matlab SV/DisplayName"));
    }

    @Test
    public void installsEveryProductAndSupportsAddOnsWithoutActivation() throws Exception {
        final String output = run("-products", "1,20,3000", "-usage", "student_addon");
        // Each selected product is listed on its own line, with a trailing line end.
        assertEquals("1\n20\n3000\n", read("installed_products.txt"));
        assertTrue(output, output.contains("Activation is not offered for the usage student_addon."));
    }

    @Test
    public void appendsTheLicenceEntriesOfTheSelectedProductsEachOnItsOwnLine() throws Exception {
        run("-products", "1,30,20", "-usage", "student_addon");
        // Product 30 adds no entry. The entries of 1 and 20 follow the selection order, joined by
        // the platform line separator with none after the last.
        assertEquals("test entry for product 1" + System.lineSeparator() + "test entry for product 20",
            read("licenses/license_student_R2000a.lic"));
    }

    @Test
    public void writesInsttypeIniOnlyWithTheMainProductAndUndoDeletesIt() throws Exception {
        run("-products", "20", "-usage", "student_addon");
        // Without product 1, no bin folder and so no insttype.ini is written.
        assertFalse(new File(install(), "bin").exists());

        run("-products", "1,20", "-usage", "student_addon");
        assertEquals("atype=student\n", read("bin/insttype.ini"));
        // Undo with the install folder deletes the file the run wrote.
        new WriteInsttypeIniFileCommand(new IO()).undo("", install(), null);
        assertFalse(new File(install(), "bin/insttype.ini").exists());
    }

    @Test
    public void offersActivationForTheCoreUsageAndReportsTheRefusal() throws Exception {
        final String output = run("-products", "1", "-usage", "student_core");
        // StartActivator.main throws with this text, naming the folder passed after -root. The
        // launcher prints the refusal, and the run still ends in SUCCESS.
        assertTrue(output, output.contains("Activation refused: no licence server answers; the installation in "
            + install().getPath() + " is not activated"));
        assertEquals(ExitStatus.SUCCESS.getExitCode(), Launcher.getExitStatus());
    }
}
