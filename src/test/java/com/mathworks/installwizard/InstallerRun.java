package com.mathworks.installwizard;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.function.IntSupplier;

/**
 * Runs an installer's main in a fresh folder, as a new user would: the default install root and
 * the registry file of the framework stand-in point into it; the console output is kept.
 */
public final class InstallerRun extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    /** The value of the watched supplier when the run reports its installed products. */
    public int watchedAtInstall = -1;

    public File root() {
        return new File(folder.getRoot(), "root");
    }

    public File newFolder() throws IOException {
        return folder.newFolder();
    }

    /**
     * Swaps System.out for the duration of main and restores it in finally, even when main throws.
     * The kept bytes are decoded with the platform charset.
     */
    public String run(final Runnable main, final IntSupplier watched) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // Only println(String) is watched. Output from other print forms is kept but never samples
        // the supplier.
        System.setOut(new PrintStream(bytes, true) {
            @Override
            public void println(final String line) {
                // Samples the supplier while main is still running, at the moment its "Installed:"
                // line is printed. Without such a line, or with no supplier, the field stays -1.
                if (watched != null && line.startsWith("Installed:")) {
                    watchedAtInstall = watched.getAsInt();
                }
                super.println(line);
            }
        });
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    public String run(final Runnable main) {
        return run(main, null);
    }

    public Properties registry() throws IOException {
        final Properties values = new Properties();
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), "registry.properties"))) {
            values.load(in);
        }
        return values;
    }

    @Override
    protected void before() throws Throwable {
        // The folder must exist before the properties point into it. The registry file is not
        // created here, so registry() throws if the run wrote none.
        folder.create();
        System.setProperty("installer.root", root().getPath());
        System.setProperty("installer.registry", new File(folder.getRoot(), "registry.properties").getPath());
    }

    @Override
    protected void after() {
        // Cleared, so a later run cannot point at this deleted folder.
        System.clearProperty("installer.root");
        System.clearProperty("installer.registry");
        folder.delete();
    }
}
