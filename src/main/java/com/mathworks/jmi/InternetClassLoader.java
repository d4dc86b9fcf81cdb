package com.mathworks.jmi;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader for remote URLs. Its logging follows the global ClassLoaderManager level, read on
 * each call.
 */
class InternetClassLoader extends URLClassLoader
    {
    private int fDebuggingID;

    InternetClassLoader( URL[] inURLs, ClassLoader inParent, int inID )
        {
        super( inURLs, inParent );
        fDebuggingID = inID;
        }

    /** Finds and loads the class with the specified name from the URL search
     * path. 
     *
     * @param inClassName The name of the class
     * @return the resulting Class 
     * @exception ClassNotFoundException if the class could not be found 
     */

    public Class findClass( String inClassName )
    		throws ClassNotFoundException
        {
        if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "Searching for class in Internet: " + inClassName );
            }

        return super.findClass( inClassName );
        }


    /** Finalizes the class. 
     *
     * @exception Throwable Any Throwable exception.
     */

    protected void finalize()
    		throws Throwable
        {
        if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
            {
            System.out.println( "Garbage collected InternetClassLoader. ID: " + fDebuggingID );
            }
        }


    }
