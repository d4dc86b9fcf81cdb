/*
 * A URL class loader that adds verbose tracing of class and resource lookups and can record each
 * class it finds in a lazily created table mapping Class to name. It also resolves native
 * libraries by probing a list of directories. findClass sends the lookup to
 * findClassWithDiagnostics when recording is on, and otherwise straight to URLClassLoader. The
 * recording flag can be changed after construction, so the table holds only classes found while
 * the flag was on.
 */
package com.mathworks.jmi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class CustomURLClassLoader extends URLClassLoader
    {
    private int fDebuggingID;
    /**
     * Keyed by the found Class, with its requested name as the value. It stays null until the
     * first class is recorded, so debugGetClassCache returns null if nothing was recorded.
     */
    private Hashtable fCache;
    private boolean fIsValid = true;
    private int fVerboseLevel = 0;
    private boolean fDoRecordClassCache = false;
    /**
     * Directories that findLibrary searches in order. Each entry is cast to String, and the vector
     * must be non-null whenever a native library is requested.
     */
    private Vector fNativeLibraryPath = null;
    private boolean fIsLocked = false;

    public void setVerbose( int inState ) { fVerboseLevel = inState; }
    public int getVerboseLevel() { return fVerboseLevel; }

    CustomURLClassLoader( ClassLoader inParent, URL[] inURLs, Vector inLibraryPaths, int inID, boolean inDoRecordClassCache, int inVerboseLevel )
        {
        super( inURLs, inParent );
        fDebuggingID = inID;
        fDoRecordClassCache = inDoRecordClassCache;
        fVerboseLevel = inVerboseLevel;
        fNativeLibraryPath = inLibraryPaths;
        }

    /** Finds and loads the class with the specified name from the URL search
     * path. 
     *
     * @param inClassName The name of the class
     * @return the resulting Class 
     * @exception ClassNotFoundException if the class could not be found 
     */

    public Class findClass( String inClassName ) throws ClassNotFoundException
        {
        if ( fVerboseLevel >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "Searching for class in file system: " + inClassName );
            }

        // The flag is read on every call, so debugSetDoRecordClassCache takes effect from the next
        // lookup.
        if ( fDoRecordClassCache )
            {
            return findClassWithDiagnostics( inClassName );
            }
        else
            {
            return super.findClass( inClassName );
            }
        }

    public Class findClassWithDiagnostics( String inClassName ) throws ClassNotFoundException
        {
        Class theClass = null;

        try
            {
            theClass = super.findClass( inClassName );
            }
        catch ( ClassNotFoundException e )
            {
            throw e;
            }

        // super.findClass either returns a class or throws, so a failed lookup leaves the table
        // unchanged.
        if ( theClass != null )
            {
            if ( fCache == null )
                {
                fCache = new Hashtable( 50 ); // init size can be modified if needed
                }
            fCache.put( theClass, inClassName );
            }

        return theClass;
        }

    public URL findResource( String inName )
        {
        if ( fVerboseLevel >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "findResource: " + inName );
            }

        return super.findResource( inName );
        }


    public InputStream getResourceAsStream( String inName )
        {
        if ( fVerboseLevel >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "getResourceAsStream: " + inName );
            }

        return super.getResourceAsStream( inName );
        }


    /** Finalizes the class. 
     *
     * @exception Throwable Any Throwable exception.
     */

    protected void finalize() throws Throwable
        {
        if ( fVerboseLevel >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "Garbage collected InternetClassLoader. ID: " + fDebuggingID );
            }

        super.finalize();
        }

    /**
     * Maps the bare name to the platform file name, for example "foo" becomes "foo.dll" on Windows
     * or "libfoo.so" on Linux. It returns the absolute path from the first directory holding that
     * file. A null result leaves the JVM to search its default library path.
     */
    protected String findLibrary( String inName )
        {
        String theFullLibraryName = null;
        String sep = System.getProperty( "file.separator" );
        String theMappedFileName = null;
        String theCurrentDirectory = null;
        
        theMappedFileName = System.mapLibraryName( inName );
        // This uses the manager's global verbose level, not this loader's fVerboseLevel, so
        // setVerbose does not affect these messages.
        if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1 )
            {
            System.out.println( "FileSystem:findLibrary: " + theMappedFileName );
            }


        Enumeration theEnumeration = fNativeLibraryPath.elements();
        while ( theEnumeration.hasMoreElements() )
            {
            theCurrentDirectory = ( String ) theEnumeration.nextElement();
            
            File dllFile = new File( theCurrentDirectory + sep + theMappedFileName );

            // isFile skips entries that are missing or that are directories with the mapped name.
            if ( !dllFile.isFile() )
                continue;

            theFullLibraryName = dllFile.getAbsolutePath();
            if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1 )
                System.out.println( "Loaded native library: " + theMappedFileName + " from " + theFullLibraryName );
            fIsLocked = true;
            break;
            }

        return theFullLibraryName;
        }

    public boolean isLocked()
        {
        // Always reports the loader as unlocked.
        return false;
        }

    /**
     * The flag is only stored here, and nothing in this class reads it.
     */
    public void setValid( boolean inIsValid )
        {
        fIsValid = inIsValid;
        }
    public boolean isValid()
        {
        return fIsValid;
        }

    public void debugSetDoRecordClassCache( boolean inDoRecordClassCache )
        {
        fDoRecordClassCache = inDoRecordClassCache;
        }
    /**
     * Returns the live table rather than a copy, so any change a caller makes alters the loader's
     * record.
     */
    public Hashtable debugGetClassCache()
        {
        return fCache;
        }

    }
