package com.mathworks.jmi;

import com.mathworks.util.PlatformInfo;

public class MatlabInitializer {
    static {
        // This runs once, when the class is first loaded.
        updateSystemProperties();
    }
    
    private MatlabInitializer() {}

    private static void updateSystemProperties() {
        // Turn off the screen menu bar on Mac unless it has been set already
        if (PlatformInfo.isMacintosh()) {
            if (System.getProperty("apple.laf.useScreenMenuBar") == null) {
                // An explicit earlier setting of the property is left as it is. The property is
                // forced to false only when Stateflow is available.
                if (Matlab.isStateflowAvailable()) {
                    // property needs to be set before any Swing or AWT 
                    // components are created
                    
                    System.setProperty("apple.laf.useScreenMenuBar", "false");
                }
            }
        }
    }
}
