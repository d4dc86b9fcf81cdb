package com.mathworks.jmi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps the Java class path and native library path and switches between two loading schemes: one
 * CustomURLClassLoader, or a CustomClassLoader for files with an InternetClassLoader in front of
 * it for http: and ftp: entries.
 */
public class ClassLoaderManager {

    public static final int VERBOSE_0 = 0;  // default - inform if errors
    public static final int VERBOSE_1 = 1;  // Inform what gets loaded
    public static final int VERBOSE_2 = 2;  // Inform still even more

    private static int sCurrentVerboseLevel = VERBOSE_0; // VERBOSE_0 VERBOSE_1. VERBOSE_2

    private static ClassLoaderManager sThis = null;

    private String [] fFileSystemClassPath = null;
    private URL [] fURLClassPath = null;
    private String [] fStringClassPath = null;
    private Vector fNativeLibraryPath = null;

    // Two different classloaders that are used for loading with and from filesystem or for loading
    // from Internet
    private CustomClassLoader fCurrentFileSystemClassLoader = null;
    private InternetClassLoader fCurrentInternetClassLoader = null;
    private CustomURLClassLoader fCurrentURLClassLoader = null;

    private boolean fIsEnabled = false;
    private int fDebuggingID = 0;

    private boolean fUseURLClassLoader = true; // Determines which loading mechanism to use
    // true : CustomURLClassLoader
    // false: custom loader for filesystem and InternetClassLoader for Internet classes

    private boolean fDoRecordClassCache = false; // debugPurpose only:
    // set to reload same class

    private ClassLoaderManager() {
        // The native path is split once here on the platform path separator, with empty and
        // all-blank entries dropped. Later additions go through addDirToNativeLibraryPath.
        fNativeLibraryPath = pathString2Vector(System.getProperty("java.library.path"));
    }

    public boolean isEnabled( ) {
        return fIsEnabled;
    }

    public void setEnabled(boolean isEnabled ){
        fIsEnabled = isEnabled;
    }

    public ClassLoader getCustomClassLoader() {
        return fCurrentFileSystemClassLoader;
    }

    public ClassLoader getCurrentClassLoader() {
        return fCurrentURLClassLoader;
    }

    public void addDirToNativeLibraryPath( String newPath ) {
        // Adding a path to existing list of native library paths
        fNativeLibraryPath.add( newPath );
    }

    /**
     * The instance is created lazily and is not synchronized, so two threads making the first call
     * could each build one. The first loader is built at once from the class path set so far,
     * which is null at that point.
     */
    public static ClassLoaderManager getClassLoaderManager( ) {
        // singleton
        if ( sThis == null )  {
            sThis = new ClassLoaderManager();
            sThis.loadClassPath();
        }
        return sThis;
    }

    /**
     * A class is reloadable only if it came from one of the three loaders that this manager
     * discards on reload. Null, or a class from the bootstrap loader, gives false.
     */
    public static boolean isReloadable( Class classPathItem) {
        // Find out if a class was loaded using a reloadable classloader
        // ( CustomClassLoader, CustomURLClassLoader, InternetClassLoader )
        boolean isReloadable = false;

        ClassLoader classLoader = (classPathItem != null) ? classPathItem.getClassLoader() : null;
        if ( (classPathItem != null) && (classLoader != null) ) {
            if ( classLoader instanceof CustomURLClassLoader ||
                 classLoader instanceof CustomClassLoader || classLoader instanceof InternetClassLoader )
                isReloadable = true; // If loaded from a reloadable classloader
        }
        return isReloadable;
    }

    public static String load() {
        return ClassLoaderManager.getClassLoaderManager().loadClassPath();
    }

    /**
     * On every call the current loader is dropped and a new one is built from the stored class
     * path. If a native library is loaded, this returns an error string and keeps the old loader;
     * otherwise it returns null.
     */
    private String loadClassPath() {
        // this is where the real work of setting up/load libraries/paths happens:
        if ( fUseURLClassLoader )
            return loadClassPathNew();
        else
            return loadClassPathOld();
    }

    private String loadClassPathNew(){

        String errStr = null;

        if ( fCurrentURLClassLoader != null ) {

            if ( fCurrentURLClassLoader.isLocked() ) {
                // The URL loader keeps no list of its libraries; the file-system loader's list is
                // read when there is one (in URL mode that field may be null).
                String libDirs = (fCurrentFileSystemClassLoader != null)
                        ? fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString() : null;

                // todo: internationalize the following string
                errStr = 	"One or more java native libraries are loaded. Clearing java not permitted."
                        +  "\nPlease move any packages on the dynamic java path that use:"
                        +  "\n" + libDirs
                        +  "\nonto the static java path";
                return errStr;
            } else {
                // Not locked so we can clean up.
                // mark it as no longer valid so that no classes can be loaded from it
                fCurrentURLClassLoader.setValid(false);

                // Any still referenced classes for this classloader are OK as the classloader
                // will still exist so the classes wont be gc'd (only clean environment)
                fCurrentURLClassLoader = null;
            }

        }

        // Each new loader gets a fresh ID, so the same class path loaded twice can still be told
        // apart in verbose output.
        fDebuggingID++; // allows same Classloader (classpath) to be loaded twice using
        // JMI save/clear java/load

        // Now create new class loader with new Classpath
        if ( fURLClassPath != null ) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (int i = 0; i < fURLClassPath.length; i++)
                    System.out.println("* " + fURLClassPath[i]);
            }
            // The parent is this class's own loader, so classes on the static path win over
            // entries on the dynamic path.
            fCurrentURLClassLoader = new CustomURLClassLoader(this.getClass().getClassLoader(),
                fURLClassPath, fNativeLibraryPath, fDebuggingID, fDoRecordClassCache,sCurrentVerboseLevel);
        }
        return errStr;
    }

    private String loadClassPathOld(){

        String errStr = null;

        if ( fCurrentFileSystemClassLoader != null )	{
            if ( fCurrentFileSystemClassLoader.isLocked() ) {
                String libDirs = fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString();

                // internationalize the following string
                errStr = "One or more java native libraries are loaded. Clearing java not permitted."
                        + "\nPlease move any packages on the dynamic java path that use:"
                        + "\n" + libDirs
                        + "\nonto the static java path";
                return errStr;
            }
            else {
                // Not locked so we can clean up
                // mark it as no longer valid so that no classes can be loaded from it
                fCurrentFileSystemClassLoader.setValid( false );
                // Any still referenced classes for this classloader are OK as the classloader
                // will still exist so the classes wont be gc'd (only clean environment)
                fCurrentFileSystemClassLoader = null; // will gc soon
            }
        }

        fDebuggingID++; // allows same Classloader (classpath) to be loaded twice
        // Now create new class loader with new Classpath
        if ( fFileSystemClassPath != null ) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from local file system:");
                for (int i =0; i < fFileSystemClassPath.length; i++)
                    System.out.println("* " + fFileSystemClassPath[i] );
            }
            fCurrentFileSystemClassLoader = new CustomClassLoader(this.getClass().getClassLoader(), fFileSystemClassPath,
                fNativeLibraryPath, fDebuggingID);
        }
        else	{
            // An empty array rather than null is passed, because CustomClassLoader walks
            // fClassPath.length without a null check.
            fCurrentFileSystemClassLoader = new CustomClassLoader(this.getClass().getClassLoader(), new String[0],
                fNativeLibraryPath, fDebuggingID);
        }

        if ( fURLClassPath != null ) {
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from Internet:");
                for (int i =0; i < fURLClassPath.length; i++)
                    System.out.println("* " + fURLClassPath[i] );
            }
            // The Internet loader gets the file-system loader as its argument, and loadClassOld
            // queries it first whenever it exists.
            fCurrentInternetClassLoader = new InternetClassLoader( fURLClassPath, fCurrentFileSystemClassLoader, fDebuggingID);
        }
        else
            fCurrentInternetClassLoader = null;
        return null;
    }

    public void setClassPath( String [] strClassPath ) {
        // Only stores the class path; the actual loading is done later in loadClassPath
        if ( fUseURLClassLoader )
            setClassPathNew( strClassPath );
        else
            setClassPathOld( strClassPath );
    }

    /**
     * Text that does not parse as a URL is treated as a file path. If both attempts fail, the slot
     * becomes null, and with VERBOSE_1 or higher the error is printed.
     */
    private URL createURL(String urlStr) {
        URL result = null;
        try {
            result = new URL(urlStr); // uses Standard URL Handler Stream Handler
            // need to specify custom URL Handler Stream Handler in case of jar loading
        } catch ( Exception  urlEx) {
            File file = new File(urlStr);
            try {
                result = file.toURI().toURL();
            }
            catch ( Exception  toUrlEx) {
                if (sCurrentVerboseLevel >= VERBOSE_1)
                    System.out.println(toUrlEx);
            }
        }
        return result;
    }

    /**
     * The raw strings are kept as given so that getClassPath returns exactly what the caller set.
     * The URL array has the same length and order, and entries that could not be converted are
     * null.
     */
    private void setClassPathNew(String [] strArrCpElems ) {

        fStringClassPath = strArrCpElems; // for getter

        if ( strArrCpElems != null )	{

            fURLClassPath = new URL[strArrCpElems.length];
        }
        else {
            fURLClassPath = null;
            return;
        }

        for (int i =0; i < strArrCpElems.length; i++) {
            fURLClassPath[i] = createURL(strArrCpElems[i]);
        }
    }

    /**
     * Two passes are used: the first counts URL and file entries so the arrays can be sized
     * exactly, and the second fills them. Only the http: and ftp: prefixes count as URLs.
     */
    private void setClassPathOld(String [] strClassPath)	{

        fFileSystemClassPath = null;
        fURLClassPath = null;
        // First loop is to sort out what goes to a url class loader and what goes to a file class loader
        if ( strClassPath == null )
            return;

        int urlCnt = 0;
        int filesystemCnt = 0;
        // Separate out which entries are URLs and which are on the file system
        for (int i =0; i < strClassPath.length; i++) {

            if ( strClassPath[i].startsWith("http:")  || // hack - hope ftp doesnt have slashes in it !!
                 strClassPath[i].startsWith("ftp:") )
                urlCnt++;
            else
                filesystemCnt++;
        }

        if ( filesystemCnt > 0 )
            fFileSystemClassPath = new String[filesystemCnt];

        if ( urlCnt > 0 )
            fURLClassPath = new URL[urlCnt];

        // second loop is to actually store entries to the right array

        urlCnt = 0;
        filesystemCnt = 0;
        for (int i =0; i < strClassPath.length; i++) {

            if ( strClassPath[i].startsWith("http:")  || // hack - hope ftp doesnt have slashes in it !!
                 strClassPath[i].startsWith("ftp:") )	{
                try	{
                    fURLClassPath[urlCnt] = new URL( strClassPath[i] );
                    urlCnt++;
                } catch (MalformedURLException e) {
                    // A malformed URL is skipped; the array is cut to the valid URLs below.
                    System.out.println(strClassPath[i] + " is not a valid URL");
                }
            }
            else {
                fFileSystemClassPath[filesystemCnt] = strClassPath[i];
                filesystemCnt++;
            }
        }
        if ( fURLClassPath != null && urlCnt < fURLClassPath.length )
            fURLClassPath = Arrays.copyOf(fURLClassPath, urlCnt);

    }

    public String[] getClassPath() {
        if ( fUseURLClassLoader )
            return getClassPathNew();
        else
            return getClassPathOld();
    }

    private String [] getClassPathNew() {
        return fStringClassPath;
    }

    /**
     * File entries come first and URL entries follow, so the order can differ from what was set.
     * Null is returned instead of an empty array when both parts are empty.
     */
    private String[] getClassPathOld() {
        // Return list as strings of all class locations on java path (filesystem, url)
        int fsArrLen = 0, urlArrLen = 0;
        String [] retArr;

        if ( fFileSystemClassPath != null )
            fsArrLen = fFileSystemClassPath.length;
        if ( fURLClassPath != null )
            urlArrLen = fURLClassPath.length;
        if ( fsArrLen + urlArrLen == 0 )
            return null;

        retArr = new String[ fsArrLen + urlArrLen];

        int i = 0;
        for ( ; i < fsArrLen; i++)
            retArr[i] = fFileSystemClassPath[i];

        for ( int j = 0 ; j < urlArrLen; j++, i++)
            retArr[i] = fURLClassPath[j].toString();

        return retArr;
    }

    // Static entry point: loads a class through the current class loader manager
    public static Class findClass(String name) throws ClassNotFoundException	{

        ClassLoaderManager classLoaderManager = ClassLoaderManager.getClassLoaderManager();
        if ( classLoaderManager != null )
            return classLoaderManager.loadClass(name);// try to load class. Might throw ClassNotFoundException
        else
            throw new ClassNotFoundException(name);
    }

    /**
     * In URL mode with no loader built yet, the class is looked up through Class.forName on this
     * class's own loader.
     */
    public Class loadClass(String name) throws ClassNotFoundException	{

        if ( fUseURLClassLoader ) {
            if ( fCurrentURLClassLoader != null )
                return Class.forName(name, true, fCurrentURLClassLoader);
            else
                return Class.forName(name);

        }
        else
            return loadClassOld(name);
    }

    /**
     * The Internet loader is tried first, so it must delegate to the file-system loader for local
     * classes.
     */
    private Class loadClassOld(String name) throws ClassNotFoundException	{

        Class returnClass = null;

        // We look for InternetClasses first
        if ( fCurrentInternetClassLoader != null )
            returnClass = fCurrentInternetClassLoader.loadClass( name );
        else if ( fCurrentFileSystemClassLoader != null )
            returnClass = fCurrentFileSystemClassLoader.loadClass( name );
        else // no classpath set/pushed to java yet
            throw new ClassNotFoundException();

        return returnClass;
    }

    /**
     * Splits only on the first character of path.separator. For example, with ':' the string "a:
     * :b" gives [a, b].
     */
    private static Vector pathString2Vector( String strPath )	{

        int pos = 0, p0;
        Vector vec = new Vector();

        char pathSeperator = System.getProperty("path.separator").charAt(0);

        // p0 is set to the start of the current segment before each search, and the remainder
        // after the last separator is handled below the loop.
        while ((pos = strPath.indexOf(pathSeperator, p0 = pos)) != -1) {
            String entry = strPath.substring(p0, pos).trim(); // ignoring whitespace
            if ( (entry.length() > 0) && (entry != null) )
                vec.addElement(entry);
            pos++;
        }

        String entry = strPath.substring(p0).trim();

        if ( (entry.length() > 0) && (entry != null) )
            vec.addElement(entry);

        return vec;
    }

    /**
     * The level is static and shared by all loaders, while only the URL loader is told directly.
     */
    public void setVerbose( int newLevel ) {
        sCurrentVerboseLevel = newLevel;
        if ( fUseURLClassLoader && fCurrentURLClassLoader != null )
            fCurrentURLClassLoader.setVerbose( newLevel );
        // ISSUE: we dont currently support verbose for internetCustomLoaders
    }

    public static int getCurrentVerboseLevel() {
        return sCurrentVerboseLevel;
    }

    public void debugSetDoRecordClassCache( boolean doTurnOn ) {
        // for debugging only
        fDoRecordClassCache = doTurnOn;
        if ( fUseURLClassLoader	&& fCurrentURLClassLoader != null )
            fCurrentURLClassLoader.debugSetDoRecordClassCache( doTurnOn );
        // ISSUE: we dont currently support debugging for internetCustomLoaders debugging
    }

    public boolean debugGetDoRecordClassCache( ) {
        // for debugging only
        return fDoRecordClassCache;
    }

    public void debugSetDoUseURLClassLoader( boolean doTurnOn ) {
        fUseURLClassLoader = doTurnOn;
    }

    public boolean debugGetDoUseURLClassLoader( ) {
        return fUseURLClassLoader;
    }

    /**
     * This throws NullPointerException when no file-system class path has been set, or when the
     * URL scheme is in use.
     */
    public void debugPrintClassPath( ) {
        for (int i =0; i < fFileSystemClassPath.length; i++)
            System.out.println( fFileSystemClassPath[i] );
    }

    public void debugPrintNativeLibraryPath() {
        Enumeration enumeration;

        enumeration = fNativeLibraryPath.elements();

        while ( enumeration.hasMoreElements( ) ) {
            String libpathElem = (String)enumeration.nextElement();
            System.out.println( libpathElem );
        }
    }

    public java.util.Hashtable debugGetClassCache() {
        // for debugging only
        Hashtable classCache;

        if ( fCurrentURLClassLoader != null )
            classCache = fCurrentURLClassLoader.debugGetClassCache();
        else
            classCache = null;
        return classCache;
    }


    /**
     * A plain URLClassLoader that is not managed by the reload logic. Class path and library
     * entries that do not exist on disk are silently skipped at construction time.
     */
    static class StandaloneURLClassLoader extends URLClassLoader {

        private Vector vecLibPath = new Vector();

        public StandaloneURLClassLoader(String strClasspath, String strLibpath, ClassLoader parentLoader) {
            // A null parent falls back to the system loader, not the bootstrap loader.
            super(new URL[0], (parentLoader!=null ? parentLoader : ClassLoader.getSystemClassLoader()));
            addToClassPath(strClasspath);
            addToLibPath(strLibpath);
        }

        public StandaloneURLClassLoader(String [] strClassPathArr, String [] strLibPathArr, ClassLoader parentLoader) {
            super(new URL[0], (parentLoader!=null ? parentLoader : ClassLoader.getSystemClassLoader()));
            addToClassPath(strClassPathArr);
            addToLibPath(strLibPathArr);
        }

        private void addToClassPath(String strClasspath) {
            if ( strClasspath == null )
                return;
            StringTokenizer st = new StringTokenizer(strClasspath, File.pathSeparator);
            while ( st.hasMoreTokens() )
                addElementToClassPath( st.nextToken() );
        }

        private void addToClassPath(String [] strClasspathArr) {
            if ( strClasspathArr == null )
                return;
            for ( int i=0 ; i < strClasspathArr.length ; i++)
                addElementToClassPath( strClasspathArr[i] );
        }

        private void addToLibPath(String strLibPath) {
            if ( strLibPath == null )
                return;
            StringTokenizer st = new StringTokenizer(strLibPath, File.pathSeparator);
            while ( st.hasMoreTokens() )
                addElementToLibPath( st.nextToken() );
        }

        private void addToLibPath(String [] strLibPathArr) {
            if ( strLibPathArr == null )
                return;
            for ( int i=0 ; i < strLibPathArr.length ; i++)
                addElementToLibPath( strLibPathArr[i] );
        }

        private void addElementToClassPath( String str ) {
            if ( str == null )
                return;
            File file = new File( str );
            if ( file.exists() ) {
                try {
                    addURL( file.toURI().toURL() );
                } catch (MalformedURLException ignored) { }
            }
        }

        private void addElementToLibPath( String str ) {
            if ( str == null )
                return;
            File file = new File( str );
            if ( file.exists() )
                vecLibPath.add( str );
        }

        /**
         * Only the first directory that holds the mapped file name counts. If its canonical path
         * fails, the search stops and returns null instead of trying later directories.
         */
        protected String findLibrary(String name) {
            Iterator it = vecLibPath.iterator();
            while ( it.hasNext() ) {
                String libPathToCheck = (String)it.next();
                File fileToCheck = new File(libPathToCheck + File.separator + System.mapLibraryName(name));
                if ( fileToCheck.exists() ) {
                    try {
                        return fileToCheck.getCanonicalPath();
                    } catch (IOException ignored) {
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * These three service lookups are answered with fixed implementation names, so JAXP
         * factory discovery through this loader selects those classes regardless of what is on the
         * path.
         */
        public InputStream getResourceAsStream(String name) {
            // load xml factories from libs rather than jre
            if ("META-INF/services/javax.xml.parsers.DocumentBuilderFactory".equals(name)) {
                return new StringBufferInputStream("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            } else if ("META-INF/services/javax.xml.parsers.SAXParserFactory".equals(name)) {
                return new StringBufferInputStream("org.apache.xerces.jaxp.SAXParserFactoryImpl");
            } else if ("META-INF/services/javax.xml.transform.TransformerFactory".equals(name)) {
                return new StringBufferInputStream("com.icl.saxon.TransformerFactoryImpl");
            }
            else {
                return super.getResourceAsStream(name);
            }
        }

    }


    // Utility method to create a common Classloader to be used inside a complete MATLAB
    public static ClassLoader getStandaloneClassLoader(String strClasspath, String strLibpath, ClassLoader parentLoader ) {
        return new StandaloneURLClassLoader( strClasspath, strLibpath, parentLoader);
    }

    // Utility method to create a common Classloader to be used inside a complete MATLAB
    public static ClassLoader getStandaloneClassLoader(String[] strClasspathArr, String[] strLibPathArr, ClassLoader parentLoader) {
        return new StandaloneURLClassLoader( strClasspathArr, strLibPathArr, parentLoader);
    }
}
