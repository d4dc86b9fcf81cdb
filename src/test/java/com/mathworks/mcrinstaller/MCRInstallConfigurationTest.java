/*
 * Checks MCRInstallConfiguration directly, outside a full installer run. It covers whether the
 * install folder may still be changed given the registry and what is installed, how the default
 * and registered paths are formed, and which usage it accepts. Each test builds its own registry
 * file in a temporary folder.
 */
package com.mathworks.mcrinstaller;

import com.mathworks.install.AvailableProduct;
import com.mathworks.install.Installer;
import com.mathworks.instutil.Registry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the runtime installer's configuration that the runs on this platform don't reach.
 */
public class MCRInstallConfigurationTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final MCRInstallConfiguration configuration = new MCRInstallConfiguration();

    @Test
    public void onWindowsTheFolderIsFixedOnlyWhileTheRegisteredLocationHoldsTheRuntime() throws Exception {
        final Registry registry = new Registry(new File(tmp.getRoot(), "registry.properties"));
        final Installer installer = new Installer();
        installer.setSelectedProducts(new AvailableProduct[]{new AvailableProduct(1000)});
        // The lambda answers true, the Windows case of the test's name. With no location
        // registered yet, the folder stays changeable.
        assertTrue(configuration.canChangeFolder(() -> true, registry, installer));

        final File location = tmp.newFolder("MCR");
        registry.setValue("MCR Runtime/R2000a/location", location.getPath());
        // A registered location that exists but holds no recorded install still leaves the folder
        // changeable.
        assertTrue(configuration.canChangeFolder(() -> true, registry, installer));

        installer.recordInstalled(new File(location, "v100"), new AvailableProduct[]{new AvailableProduct(1000)});
        // Once product 1000 is recorded in the v100 folder under that location, the folder is
        // fixed.
        assertFalse(configuration.canChangeFolder(() -> true, registry, installer));
    }

    @Test
    public void keepsSpacesOnWindowsAndRegistersTheFolderAboveTheVersion() {
        assertEquals("MATLAB" + File.separator + "MCR Runtime", configuration.getDefaultInstallationDirectory(() -> true));
        assertEquals("/opt/mcr", configuration.getPathToRegister(configuration.getInstallationPath("/opt/mcr")));
        // Registering gives back the path handed to getInstallationPath, and a v100 in the middle
        // of that path is kept.
        assertEquals("/opt/v100/mcr", configuration.getPathToRegister(configuration.getInstallationPath("/opt/v100/mcr")));
    }

    @Test
    public void supportsOnlyTheRuntimeUsage() {
        assertFalse(configuration.isSupported("student"));
    }
}
