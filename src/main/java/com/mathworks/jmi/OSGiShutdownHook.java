package com.mathworks.jmi;

import com.mathworks.util.osgi.ClasspathOSGiManager;

public final class OSGiShutdownHook 
{
    // Stops the OSGi manager when MATLAB quits.
    static {
        // Registered once, when this class is first initialised; loading the class is what
        // installs the hook.
        Matlab.registerQuitListener(new Runnable(){
            public void run() {
                ClasspathOSGiManager.getInstance().stop();
            }
        });
    }
}
