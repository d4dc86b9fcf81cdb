/*
 * Loads classes, resources and native libraries from a list of directories and zip or jar files,
 * as a ClassLoader with a given parent. findClass first checks a name-to-Class cache, then scans
 * the class path entries in order, reads class bytes from a directory tree or an archive entry,
 * and defines each class once. Native libraries are looked up in a shared vector of directories.
 * The first library found sets a lock flag that ClassLoaderManager checks before it discards this
 * loader, and setValid(false) stops any further class lookups.
 */
package com.mathworks.jmi;

import com.mathworks.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomClassLoader extends ClassLoader
{
	/**
	 * When false, findClass throws for every name, but classes defined earlier stay usable.
	 */
	private boolean fIsValid = true;
	private int fDebuggingID;
	/**
	 * Maps a binary class name to the Class defined here, so a repeat lookup of that name reuses
	 * it instead of defining it again.
	 */
	private Hashtable fClassCache = new Hashtable(200);
	private String [] fClassPath = null;
	/**
	 * Set by findLibrary once a native library is resolved, and never cleared afterwards.
	 */
	private boolean fIsLocked = false;
	/**
	 * This is the same Vector object the caller passes in, so directories the caller adds later
	 * are searched too.
	 */
	private Vector fNativeLibraryPath = null;
	/**
	 * Keys are platform library file names from System.mapLibraryName, and values are their
	 * absolute paths.
	 */
	private final Hashtable fNativeLibraryCache = new Hashtable();

	public void setValid( boolean isValid ) {
		// invalidated to trigger reload
		fIsValid = isValid;
	}

	public boolean isValid( ) {
		return fIsValid;
	}

	public boolean isLocked( ) {
		// A loaded native library locks the classloader
		return fIsLocked;
	}

	public CustomClassLoader(ClassLoader loader, String [] strClassPath, Vector vecNativeLibraryPath, int debuggingID) {
		super(loader);
		fClassPath = strClassPath;
		fNativeLibraryPath = vecNativeLibraryPath;
		fDebuggingID = debuggingID;
	}

	/**
	 * Reached from the inherited loadClass only after the parent loader fails to find the name, so
	 * a class visible to the parent shadows one on this path.
	 */
	public Class findClass(String classNameWithPackage) throws ClassNotFoundException{
		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
			System.out.println("Searching for class in file system: " + classNameWithPackage );

		Object result = null;

		// An invalid loader refuses new lookups rather than searching its class path.
		if ( fIsValid ) {
			// first look up cache
			result = fClassCache.get(classNameWithPackage);
			if(result != null ) {
				return (Class) result;
			}
			else { // not in cache yet so load it
				return loadClassFromClassPath(classNameWithPackage);
			}
		}
		else {
			// ISSUE: we haven't checked valid elsewhere, does this impose a performance hit??
			throw new ClassNotFoundException();
		}

	}

	/**
	 * Entries are tried in array order and the first that yields bytes wins. An entry that is
	 * neither a directory nor a file, or whose read throws, is skipped. For example, with path
	 * {"/a", "lib.jar"} and name p.Q, /a/p/Q.class is tried before p/Q.class inside lib.jar.
	 */
	protected Class loadClassFromClassPath(String name) throws ClassNotFoundException {

		byte [] b = null;	   // bytes of the class file
		String path = new String();
		File classPathLocation = null;
		Object result= null;

		// fClassPath must be non-null; an empty array goes straight to ClassNotFoundException.
		for (int i =0; i < fClassPath.length; i++) {
			path = fClassPath[i];
			classPathLocation = new File(path);
			try {
				if (classPathLocation.isDirectory()) {
					b = loadBytesFromDirectory(classPathLocation, name);
				} else if (classPathLocation.isFile()) {
					b = loadBytesFromZipfile(classPathLocation, name);
				}
			} catch (Exception exc) {
			}

			if(b!=null) {
				if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1 ) {
					System.out.println("Found " + name + " in: " + classPathLocation.getAbsolutePath());
					System.out.println("Loaded "+ name + " from: " + classPathLocation.getAbsolutePath() + " [" + b.length + " bytes]");
				}
				result = defineClass(name, b, 0, b.length);

				// Cached so that findClass returns this same Class for later requests of the name.
				fClassCache.put(name, result);
				return (Class) result;
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Maps the dotted name to a relative path with the platform separator, so a.b.C becomes
	 * a/b/C.class under dir on Unix. Returns null when that file is missing.
	 */
	protected static byte [] loadBytesFromDirectory(File dir, String classNameWithPackage) throws Exception {
		// Find out if a directory contains a class, and if so return its bytes:
		String relpath = classNameWithPackage.replace('.', File.separatorChar) + ".class";
		File fp = new File(dir, relpath);

		if(fp.exists()) {
			FileInputStream is = new FileInputStream(fp);
			try {
				return loadBytesFromStream( is );
			} finally {
				// Closed in finally so the file handle is released even when reading fails.
				is.close();
			}
		}
		return null;
	}

	/**
	 * Archive entry names always use '/', so that separator is fixed here, unlike the directory
	 * case. Returns null if the entry is absent.
	 */
	protected static byte [] loadBytesFromZipfile(File jarFile, String classNameWithPackage) throws Exception {
		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
			System.out.println("Loading Bytes From Compressed archive: " + jarFile + " " + classNameWithPackage);

		String classfilePath = classNameWithPackage.replace('.', '/') + ".class";
		ZipFile jarfp = new ZipFile(jarFile);
		try {
			ZipEntry ze = jarfp.getEntry( classfilePath );
			if ( ze == null ) {
				return null;
			}
			InputStream in = jarfp.getInputStream(ze);
			return loadBytesFromStream(in);
		} finally {
			// Closing the archive also closes the entry stream, after its bytes have already been
			// copied.
			jarfp.close();
		}
	}

	/**
	 * Copies the whole stream into memory. Any copy failure yields null, which
	 * loadClassFromClassPath treats as not found. The stream is not closed here, so callers close
	 * it.
	 */
	protected static byte [] loadBytesFromStream( InputStream is ){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
			FileUtils.copyStream(is, baos);
        }
		catch (Exception exc) {
            return null;
        }

		return baos.toByteArray();
	}

	/**
	 * Returning null lets the JVM fall back to its default library search. For example, lib "foo"
	 * maps to libfoo.so on Linux or foo.dll on Windows, and each native path directory is checked
	 * for that file in order.
	 */
	protected String findLibrary(String lib)
	{
		String filesep = System.getProperty("file.separator");
		File fp = null;
		String path = null;

		String libName = System.mapLibraryName(lib);
		// A cache hit returns without rescanning; the loader was already locked when the entry was
		// stored.
		path = (String)fNativeLibraryCache.get(libName);
		if ( path != null  )
			return path; // return from cache

		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1 )
			System.out.println("FileSystem:findLibrary: " + libName );

		Enumeration directories;
		for ( directories = fNativeLibraryPath.elements() ; directories.hasMoreElements();
			) {
			String dirName = (String)directories.nextElement();
			fp = new File(dirName + filesep + libName);
			if ( fp.isFile() )
			{
				path = fp.getAbsolutePath();
				if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1 )
					System.out.println( "Loaded native library: " + libName + " from " + path);

				// The lock is set when the library is resolved, before it is actually loaded, so
				// the owning manager refuses to discard a loader that may hold native code.
				fIsLocked = true;
				fNativeLibraryCache.put(libName, path);
				break; // found it
			}
		}
		return path;
	}

	/**
	 * Looks in system resources first, so a resource there shadows one with the same name on this
	 * loader's path. This is the reverse of findResource's order.
	 */
	public java.io.InputStream getResourceAsStream( String name ) {
		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
			System.out.println( "getResourceAsStream: " + name );

		InputStream is = null;
		File fp = null;
		String path = null;

		is = getSystemResourceAsStream(name); // is from java path else from current path not from anywhere else like java path

		if ( is == null ) {
			for ( int i =0; i < fClassPath.length; i++ ) {
				path = fClassPath[i];
				fp = new File(path);
				// Entries that are not directories, including missing paths, go to the archive
				// branch, which returns null when the file cannot be opened as a zip.
				if ( fp.isDirectory() )
					is = loadResourceFromDirectory( fp, name );
				else // should not be necessary to check: since should only contain jars BUT: do it anyway
					is = loadResourceFromZipfile( fp, name );
				if (is != null)
					break;
			}
		}
		return is;
	}

	private static InputStream loadResourceFromDirectory(File dir, String name) {
		String relpath = name.replace('/', File.separatorChar);
		File fp = new File(dir, relpath);
		if(fp.exists()) {
			try {
				return new FileInputStream(fp);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Any IOException, such as opening a file that is not a zip, yields null.
	 */
	private static InputStream loadResourceFromZipfile(File dir, String name)  {

		try {
			// The ZipFile is left open when a stream is returned, because the stream reads from it.
			ZipFile zipfile = new ZipFile(dir);
			ZipEntry ze = zipfile.getEntry(name);
			if(ze == null) {
				zipfile.close();
				return null;
			}
			return zipfile.getInputStream(ze);
		}
		catch (IOException e){
			return null;
		}
	}

	/**
	 * Searches this class path before the system resources, the opposite of getResourceAsStream.
	 */
	protected java.net.URL findResource(String name) {
		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
			System.out.println("findResource: " + name);

		URL url = null;
		String path = null;
		File file = null;

		for ( int i =0; i < fClassPath.length; i++ ) {
			// resource can be on file system or inside jar
			path = fClassPath[i];
			file = new File(path);
			if ( file.isDirectory() )
				url = createURLFromDirectory(file, name);
			else // should not be necessary to check: since should only contain jars BUT: do it anyway
				url = createURLFromZipFile(file, name);
			if (url != null)
				return url;
		}
		// Didnt find it on our classpath: ask the system class loader
		return getSystemResource(name);
	}


	/**
	 * Builds a file: URL from the absolute path, so /x/conf/a.txt becomes file:/x/conf/a.txt. A
	 * missing file yields null.
	 */
	private static URL createURLFromDirectory(File dir, String name) {
		String relpath = name.replace('/', File.separatorChar);
		File fp = new File(dir, relpath);

		if(fp.exists()) {
			String path = "file:" + fp.getAbsolutePath();
			URL result = null;
			try {
				result = new URL(path);
			}
			catch(MalformedURLException e) {
				System.out.println(e);
				return null;
			}
			return result;
		}
		else {
			return null;
		}
	}

	/**
	 * Opens the archive only to check that the entry exists, then builds a URL such as
	 * jar:file:/x/lib.jar!/conf/a.txt. Open errors are swallowed, leaving null.
	 */
	private static URL createURLFromZipFile(File dir, String name) {

		URL retval = null;
		ZipEntry ze = null;

		try {
			ZipFile zipfile = new ZipFile(dir.getAbsolutePath());
			ze = zipfile.getEntry(name);
			zipfile.close();
		}
		catch (Exception e){
		}

		if (ze != null) {
			// return resource embedded in jar file
			String	urlStr = "jar:file:" + dir.getAbsolutePath() + "!/" + name;

			try {
				retval  = new URL(urlStr);
			}
			catch(MalformedURLException e) {
				System.out.println(e);
				return null;
			}
		}
		return retval;
	}


	/**
	 * Only logs the debugging ID, so verbose runs can see when a discarded loader is collected.
	 */
	protected void finalize( ) throws Throwable {
		if ( ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2 )
			System.out.println( "Garbage collected ClassLoader. ID: " + fDebuggingID );
	}

	/**
	 * Returns null when no native library was resolved, otherwise one "*path" line per cached
	 * library, which ClassLoaderManager puts in its error message.
	 */
	public String getLoadedNativeLibrariesString() {
		if ( fNativeLibraryCache.isEmpty() )
			return null;
		StringBuilder sb = new StringBuilder();
		for ( Enumeration e = fNativeLibraryCache.elements(); e.hasMoreElements(); )
			sb.append("*"+ e.nextElement()+"\n");
		return sb.toString();
	}
} // class CustomClassLoader
