package com.mathworks.jmi;

/**
  * The purpose of this class is to describe java support level and platform.
  */
public class Support {

    /*
     *  This constant controls the checksum that we must have matching with
     *  the shared library. If it is out of sync, we won't initialize
     *  properly because methods on Support have not been updated.
     */

    private final static long checksum = 166986902;


    /*
     * Allow the GUI, JVM or nothing to be used.
     * Java support levels.
     */

    private final static int JMI_NONE    = 1;
    /**
     * These level values are passed to NativeMatlab as they stand.
     */
    private final static int JMI_JVM     = 2;
    private final static int JMI_AWT     = 3;
    private final static int JMI_SWING   = 4;
    private final static int JMI_MWT     = 5;
    private final static int JMI_DESKTOP = 6;

    /*
     * Platform id constants.
     */

    private final static int JMIP_GLNX86    = 0;
    /**
     * Platform ids index Computer, Arch and MexExt, so array order must follow these values.
     */
    private final static int JMIP_GLNXA64   = 1;
    private final static int JMIP_MACI64    = 2;
    private final static int JMIP_PCWIN     = 3;
    private final static int JMIP_PCWIN64   = 4;

    private Support() {}

    /**
     * The three arrays are parallel. For example, index 3 gives "PCWIN", "win32" and ".mexw32".
     */
    private final static String[] Computer  = { "GLNX86", "GLNXA64", "MACI64", "PCWIN", "PCWIN64" };
    private final static String[] Arch      = { "glnx86", "glnxa64", "maci64", "win32", "win64" };
    private final static String[] MexExt    = { "." + "mexglx", "." + "mexa64", "." + "mexmaci64", "." + "mexw32", "." + "mexw64" };

    /**
     * All level queries synchronize on the Support class.
     */
    public static synchronized boolean useJVM() { return NativeMatlab.useJava(JMI_JVM); }

    public static synchronized boolean wasLevelRequestedJVM() { return NativeMatlab.wasJavaLevelRequested(JMI_JVM); }

    public static synchronized boolean useAWT() { return NativeMatlab.useJava(JMI_AWT); }

    public static synchronized boolean wasLevelRequestedAWT() { return NativeMatlab.wasJavaLevelRequested(JMI_AWT); }

    public static synchronized boolean useSwing() { return NativeMatlab.useJava(JMI_SWING); }

    public static synchronized boolean wasLevelRequestedSwing() { return NativeMatlab.wasJavaLevelRequested(JMI_SWING); }

    public static synchronized boolean useMWT() { return NativeMatlab.useJava(JMI_MWT); }

    public static synchronized boolean wasLevelRequestedMWT() { return NativeMatlab.wasJavaLevelRequested(JMI_MWT); }

    public static synchronized boolean useDesktop() { return NativeMatlab.useJava(JMI_DESKTOP); }

    public static synchronized boolean wasLevelRequestedDesktop() { return NativeMatlab.wasJavaLevelRequested(JMI_DESKTOP); }

    /**
     * -1 means not yet fetched. After the first successful native call the index is cached.
     */
    private static int spIndex = -1;

    private static String indexString(String[] strings) {

        if (spIndex == -1) {

            try {
                // Passes the checksum to the native side. On UnsatisfiedLinkError nothing is
                // cached, so the next call tries again.
                spIndex = NativeMatlab.platformIndex(checksum);
            }

            catch (UnsatisfiedLinkError e) {
                return "Unknown";
            }
        }

        // Expects the native index to be in 0..4, the length of each array.
        return strings[spIndex];
    }

    /**
     * Return a list of Strings holding the possible mex extensions.
     */

    public static String[] allMexExtensions() {
        return MexExt;
    }

    /**
     * Return a list of Strings holding the possible architectures.
     * @see #arch()
     */

    public static String[] allArches() {
        return Arch;
    }

    /**
     * Return a list of Strings holding the possible computers.
     * @see #computer()
     */

    public static String[] allComputers() {
        return Computer;
    }

    /**
     * Derive the first return Matlab value of lower_case(computer('arch'))
     */

    public static String arch() {
        return indexString(Arch);
    }

    /**
     * Derive the first return Matlab value of computer.
     */

    public static String computer() {
        return indexString(Computer);
    }

    /**
     * Derive Matlab's lower_case(mexext)
     */

    public static String mexExtension() {
        return indexString(MexExt);
    }
}
