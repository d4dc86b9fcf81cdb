package com.mathworks.jmi;

import static org.junit.Assert.*;

import com.mathworks.enginestandin.Engine;
import com.mathworks.util.osgi.ClasspathOSGiManager;

import org.junit.Test;

/** The engine loads OSGiShutdownHook by name; when the engine quits, the OSGi manager stops. */
public class OSGiShutdownHookTest {

    @Test
    public void engineQuitStopsTheOsgiManager() throws Exception {
        Engine.start();
        // Class.forName initializes the class, which is how the engine loads the hook. Without it,
        // quitting would not stop the manager.
        Class.forName("com.mathworks.jmi.OSGiShutdownHook");
        assertTrue(ClasspathOSGiManager.getInstance().isRunning());
        assertTrue(Engine.quit());
        // Only a quit the engine allowed stops the manager.
        assertFalse(ClasspathOSGiManager.getInstance().isRunning());
    }
}
