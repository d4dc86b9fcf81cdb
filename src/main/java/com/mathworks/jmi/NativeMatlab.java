/*
 * Wraps native MATLAB entry points in Java methods, many of which skip the native call off the
 * MATLAB thread or swallow UnsatisfiedLinkError when the native library is not linked. Each
 * instance is bound to an MCR id and to a normal and an urgent Runnable queue for that id, held in
 * static tables so instances with the same id share them. postMatlabRunnable appends to one of
 * these queues and signals native code, and dispatchMTRequests drains the queues of the current id
 * on the calling thread, logging any exception a Runnable throws. The MATLAB version string is
 * fetched once and then cached.
 */
package com.mathworks.jmi;

import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

//==============================================================================
/**
 * Implementation class for Matlab, holding references to Matlab "C" implementation
 * methods called by Matlab.
 */
public class NativeMatlab
{
    //==========================================================================
    private long fMCRid = -1;
    /**
     * Normal-priority request queue for this instance's MCR id, shared through sMrQueues with
     * every other instance on the same id.
     */
    private Vector fMrQueue = null;
    /**
     * Urgent request queue, shared in the same way through sMiQueues.
     */
    private Vector fMiQueue = null;
    /**
     * Maps a boxed MCR id to its Vector of Runnables. Hashtable and Vector synchronize each call,
     * so posting from other threads and draining on the MATLAB thread do not corrupt them.
     */
    private static Hashtable sMrQueues = new Hashtable();
    private static Hashtable sMiQueues = new Hashtable();
    /**
     * Cached result of GetMatlabVersion; it stays null until the first call.
     */
    private static String sMatlabVersion = null;

    //==========================================================================
    NativeMatlab( boolean shouldLookupStandaloneMCR ) {
        // Called only to fill the version cache early; the returned value is not used here.
        GetMatlabVersion();
        // The id stays -1 unless the caller asks for a lookup and MATLAB is in standalone mode, so
        // a constructor called with false always uses the queues for id -1.
        if( shouldLookupStandaloneMCR && Matlab.isStandaloneMode() ) {
            fMCRid = nativeRetrieveMCRID();
        } else {
            fMCRid = -1;
        }
        // The lookup uses a boxed Long, and the put below autoboxes the long to a Long as well, so
        // both match by value. For example, every instance with id -1 ends up with the same two
        // Vectors.
        fMrQueue = (Vector)sMrQueues.get(new Long(fMCRid));
        if( fMrQueue == null ) {
            fMrQueue = new Vector();
            sMrQueues.put(fMCRid, fMrQueue);
        }
        fMiQueue = (Vector)sMiQueues.get(new Long(fMCRid));
        if( fMiQueue == null ) {
            fMiQueue = new Vector();
            sMiQueues.put(fMCRid, fMiQueue);
        }

        //
        // Optionally process pending events right away on startup.
        //
        if( "true".equals(System.getProperty("mathworks.CallWSPPEUponStartup")) ) {
            processPendingEvents();
        }
    }

    //==========================================================================
    private static native void NativeWaitForDistributorMessages();

    public static void nativeWaitForDistributorMessages() {
        NativeWaitForDistributorMessages();
    }
    
    //==========================================================================
    private static native long NativeRetrieveMCRID();

    private static long nativeRetrieveMCRID() {
        return NativeRetrieveMCRID();
    }
    
    //==========================================================================
    static long retrieveMCRID() {
        long result;
        if( !Matlab.isStandaloneMode() ) {
            result = -1;
        } else {
            result = nativeRetrieveMCRID();
        }
        return result;
    }
    
    //==========================================================================
    private native void PostMatlabMessage( Object command, long mcrid );

    /**
     * A missing native library does not propagate; the assert reports "MATLAB not available" only
     * when assertions are enabled, and otherwise the message is silently dropped.
     */
    void postMatlabMessage( Object command, long mcrid ) {
        try {
            PostMatlabMessage( command, mcrid );
        } catch( UnsatisfiedLinkError e ) {
            assert false: "MATLAB not available";
        }
    }

    //==========================================================================
    void postMatlabMessage( Object command ) {
        postMatlabMessage( command, fMCRid );
    }
    
    //==========================================================================
    private native Object SendMatlabMessage(Object command) throws Exception;

    /**
     * Synchronous send that returns the native reply; the assert checks, when assertions are on,
     * that the caller is on the MATLAB thread.
     */
    Object sendMatlabMessage(Object command) throws Exception {
        assert nativeIsMatlabThread() ;
        return SendMatlabMessage( command );
    }

    //==========================================================================
    private static native boolean NativeIsMatlabThread();

    /**
     * Returns false instead of throwing when the native library is not linked, so every wrapper
     * below that checks this becomes a no-op in that case.
     */
    public static boolean nativeIsMatlabThread() {
        boolean result = false;
        try {
            result = NativeIsMatlabThread();
        } catch( UnsatisfiedLinkError e ) {
            // Ignore. Cause here indicates result should be false.
        }
        return result;
    }
      
    
    //==========================================================================
    private static native void RestoreMatlabWindows();

    public static void restoreMatlabWindows() {
        if( nativeIsMatlabThread() ) {
            NativeMatlab.RestoreMatlabWindows();
        }
    }

    //==========================================================================
    private static native void DisableMatlabWindows();

    public static void disableMatlabWindows() {
        if( nativeIsMatlabThread() ) {
            NativeMatlab.DisableMatlabWindows();
        }
    }

    //==========================================================================
    private static native void NativeLabCmdWinSetup( Writer outputWriter,
                                                     Writer errorOutputWriter );

    public static void nativeLabCmdWinSetup( Writer outputWriter,
                                             Writer errorOutputWriter ) {
        if( nativeIsMatlabThread() ) {
            NativeMatlab.NativeLabCmdWinSetup( outputWriter, errorOutputWriter );
        }
    }

    //==========================================================================
    private static native void NativeLabCmdWinRemove();

    public static void nativeLabCmdWinRemove() {
        if( nativeIsMatlabThread() ) {
            NativeMatlab.NativeLabCmdWinRemove();
        }
    }

    //==========================================================================
    private static boolean dispatchMTRequestsEnabled() {
        // Requests are held back while AWTUtilities reports that it is invoking, so queued
        // Runnables never run nested inside that call.
        assert nativeIsMatlabThread();
        return !AWTUtilities.isInvoking();
    }

    //==========================================================================
    private static void dispatchMTRequests( boolean dispatchMiRequests ) {
        if( !dispatchMTRequestsEnabled() ) {
            return; // Don't dispatch MT requests while AWTUtilities is invoking.
        }

        // Looks up the queue by the current context's id from retrieveMCRID, not by any instance's
        // fMCRid.
        Vector mrQueue = (Vector)sMrQueues.get( new Long( retrieveMCRID() ) );

        if( mrQueue != null ) {
            // FIFO drain: each pass takes the first element, removes it and runs it, and the loop
            // rechecks isEmpty, so Runnables added while draining also run in this call. An
            // exception is logged and the loop continues with the next element.
            while( !mrQueue.isEmpty() ) {
                Runnable next = (Runnable)mrQueue.firstElement();
                if( next != null ) {
                    mrQueue.removeElement( next );
                    try {
                        next.run();
                    } catch( Exception e ) {
                        Log.logException( e );
                    }
                }
            }
        }

        // The urgent queue is drained only when dispatchMiRequests is true, and always after the
        // normal queue has been emptied.
        Vector miQueue = (Vector)sMiQueues.get( new Long( retrieveMCRID() ) );
        if( dispatchMiRequests && miQueue != null ) {
            while( !miQueue.isEmpty() ) {
                Runnable next = (Runnable)miQueue.firstElement();
                if( next != null ) {
                    miQueue.removeElement( next );
                    try {
                        next.run();
                    } catch( Exception e ) {
                        Log.logException( e );
                    }
                }
            }
        }
    }

    //==========================================================================
    private native void PostMatlabRunnable( long mcrId, boolean urgent );

    /**
     * The urgent flag picks the queue and is passed on to native code with fMCRid. The Runnable is
     * queued before the native post, so it is already present if a dispatch follows the post.
     */
    void postMatlabRunnable( Runnable mtRequest, boolean urgent ) {
        if( urgent ) {
            fMiQueue.addElement( mtRequest );
        } else {
            fMrQueue.addElement( mtRequest );
        }
        PostMatlabRunnable( fMCRid, urgent );
    }

    //==========================================================================
    public static boolean processExposeEvents() {
        boolean result = false;
        if( nativeIsMatlabThread() ) {
            result = ProcessExposeEvents();
        }
        return result;
    }
    //==========================================================================
    public static boolean processPendingEvents() {
        boolean result = false;
        if( nativeIsMatlabThread() ) {
            result = ProcessPendingEvents();
        }
        return result;
    }
    //==========================================================================
    public static boolean processSynchronousSystemEvents( ) throws MatlabThreadException {
        // Unlike the two methods above, which return false off the MATLAB thread, this one throws
        // MatlabThreadException.
        if( nativeIsMatlabThread() ) {
            return ProcessSynchronousSystemEvents(); 
        } else {
            throw new MatlabThreadException( 
                "Must call processSynchronousSystemEvents from MATLAB thread." );
        }
    }
    
    //==========================================================================
    private static native boolean ProcessExposeEvents();
    private static native boolean ProcessPendingEvents();
    private static native boolean ProcessSynchronousSystemEvents();

    //==========================================================================
    private synchronized static native boolean UseJava( int level );

    static boolean useJava( int level ) {
        return UseJava( level );
    }

    //==========================================================================
    private synchronized static native boolean WasJavaLevelRequested( int level );

    static boolean wasJavaLevelRequested( int level ) {
        return WasJavaLevelRequested( level );
    }

    //==========================================================================
    private native static int PlatformIndex(long mcrId);
    
    static int platformIndex(long mcrId) {
        return PlatformIndex(mcrId);
    }
    
    //==========================================================================
    private static native String GetMatlabVersion_();
    
    /**
     * First call asks native code; if the library is missing, "<unknown>" is cached instead, so
     * later calls return it without retrying.
     */
    public static String GetMatlabVersion() {
        if( sMatlabVersion == null ) {
            try {
                sMatlabVersion = GetMatlabVersion_();
                assert sMatlabVersion != null;
            } catch( UnsatisfiedLinkError e ) {
                sMatlabVersion = "<unknown>";
            }
        }
        return sMatlabVersion;
    }
    
    //==========================================================================
    private static native void NativeDisplayAboutBox( long mcrId );
    
    public static void nativeDisplayAboutBox( long mcrId ) {
        if( nativeIsMatlabThread() ) {
            NativeDisplayAboutBox( mcrId );
        }
    }
    
    //==========================================================================
    private static native void PostUserEventToMatlab(int MATLABId, long mcrId);

    /**
     * A missing native library is ignored, so the event is dropped without any error.
     */
    public static void postUserEventToMatlab(int MATLABId, long mcrId) {
      try {
        PostUserEventToMatlab(MATLABId, mcrId);
      } catch( UnsatisfiedLinkError e ) {
        // Ignore; MATLAB is not available.
      }
    }

    //==========================================================================
    private static native void NativeReleaseDeletedDirFromPath(String deletedPath);

    /**
     * Off the MATLAB thread, it reschedules itself with the same dir through
     * Matlab.whenMatlabReady, so the else branch later runs on the MATLAB thread. That branch
     * notifies MatlabPath first and then passes the absolute path to native code;
     * UnsatisfiedLinkError is swallowed on both paths.
     */
    public static void nativeReleaseDeletedDirFromPath(File dir) {
        try {
            if (!nativeIsMatlabThread()) {
                Matlab.whenMatlabReady(new Runnable() {
                                       public void run() { nativeReleaseDeletedDirFromPath(dir); }
                                       }
                );
            }
            else {
                MatlabPath.callFSChange(dir);
                NativeReleaseDeletedDirFromPath(dir.getAbsolutePath());
            }
        } catch( UnsatisfiedLinkError ule ) {}
    }
        
    //==========================================================================
    private static native void NativeHideSplashScreen();
    
    /**
     * Unlike most wrappers here, this one and the tic/toc wrappers below call native code without
     * a thread check or a link-error catch, so an UnsatisfiedLinkError reaches the caller.
     */
    public static void nativeHideSplashScreen() {
        NativeHideSplashScreen();
    }

    //==========================================================================
    private static native void NativeTic();

    public static void nativeTic() {
        NativeTic();
    }

    //==========================================================================
    private static native void NativeToc(String message);

    public static void nativeToc(String message) {
        NativeToc(message);
    }
}
