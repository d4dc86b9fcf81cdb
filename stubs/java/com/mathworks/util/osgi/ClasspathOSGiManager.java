/* Stand-in for the maker's com.mathworks.util.osgi.ClasspathOSGiManager: the one manager of
 * the class-path OSGi framework, which is started with the program and stopped on quit. */
package com.mathworks.util.osgi;

public final class ClasspathOSGiManager {
    private static final ClasspathOSGiManager sInstance = new ClasspathOSGiManager();
    private volatile boolean fRunning = true;

    private ClasspathOSGiManager() {
    }

    public static ClasspathOSGiManager getInstance() {
        return sInstance;
    }

    public void stop() {
        fRunning = false;
    }

    public boolean isRunning() {
        return fRunning;
    }
}
