package com.mathworks.jmi;

import java.awt.EventQueue;

//==============================================================================
/**
 * Used to perform long-running batches of processing in a matlab thread,
 * then perform operations on AWT event dispatch thread.
 */
public abstract class MatlabWorker<V>
{
    /**
     * Written on the MATLAB thread by fRunOnMT and read on the event dispatch thread by fRunOnEDT,
     * so both reads and writes go through synchronized accessors.
     */
    private V fValue;
    private final MatlabMCR fMatlabMCR; // May be null.

    //==========================================================================
    /**
     * Overload to execute long-running processing on Matlab thread.
     * @return result of processing which will be passed to runOnAWTEventDispatchThread()
     *      after completion.
     */
    public abstract V runOnMatlabThread() throws Exception;

    //==========================================================================
    /**
     * Overload to perform event-dispatch-thread operations after
     * runOnMatlabThread() has completed.
     * @param data result of processing accomplished by runOnMatlabThread(). 
     */
    public abstract void runOnAWTEventDispatchThread( V data );

    //==========================================================================
    /**
     * Handles any exceptions thrown on Matlab thread. If matlabThread is
     * true, then the method was called from the Matlab thread following
     * catch of an exception thrown by MatlabWorker.runOnMatlabThread().
     * If matlabThread is false, then the exception was thrown by
     * MatlabWorker.runOnAWTEventDispatchThread().
     *
     * Note that the default implementation only prints the stack trace,
     * so exceptions thrown via either runOnMatlabThread() or
     * runOnAWTEventDispatchThread() are not propagated.
     */
    protected void handleException(Exception e, boolean matlabThread) {
        e.printStackTrace();
    }

    //==========================================================================
    private synchronized V getValue() {
        return fValue;
    }

    //==========================================================================
    /**
     * Called by fRunOnMT with the result of runOnMatlabThread().
     */
    private synchronized void setValue( V data ) {
        fValue = data;
    }

    //==========================================================================
    /**
     * Simple wrapper for <code>Matlab.mtEval</code>.
     */
    protected static void eval( String command ) throws Exception {
        Matlab.mtEval( command );
    }

    //==========================================================================
    /**
     * Simple wrapper for <code>Matlab.mtEval</code>.
     */
    protected static Object eval( String command, int nargout ) throws Exception {
        return Matlab.mtEval( command, nargout );
    }

    //==========================================================================
    /**
     * Simple wrapper for <code>Matlab.mtFevalConsoleOutput</code>.
     */
    protected static Object feval( String functionName, Object[] args, int nargout )
        throws Exception
    {
        return feval( functionName, args, nargout, true );
    }

    //==========================================================================
    /**
     * Simple wrapper for <code>Matlab.mtFeval[ConsoleOutput]</code>.
     */
    protected static Object feval( String functionName, Object[] args, int nargout,
                                   boolean consoleOutput )
        throws Exception
    {
        // The three-argument feval passes true here, so console output is the default.
        if( consoleOutput ) {
            return Matlab.mtFevalConsoleOutput( functionName, args,  nargout );
        } else {
            return Matlab.mtFeval( functionName, args,  nargout );
        }
    }

    //==========================================================================
    /**
     * Runnable posted onto AWT event dispatch thread once Matlab thread
     * processing completes. Calls runOnAWTEventDispatchThread(), passing in the
     * value computed by runOnMatlabThread()
     */
    private final Runnable fRunOnEDT = new Runnable() {
        public void run() {
            try {
                // A null result from runOnMatlabThread() is passed through unchanged.
                runOnAWTEventDispatchThread( getValue() );
            } catch( Exception e ) {
                // false marks an exception from the EDT half; it is handled here rather than
                // propagated to the event queue.
                handleException( e, false );
            }
        }
    };

    //==========================================================================
    /**
     * Runnable posted onto Matlab thread to do processing by calling
     * runOnMatlabThread(), then adds <code>fRunOnEDT</code> to invokeLater queue.
     */
    private final Runnable fRunOnMT = new Runnable() {
        public void run() {
            // The EDT step is posted only when runOnMatlabThread() returns normally; after an
            // exception handleException() runs with true and runOnAWTEventDispatchThread() is
            // never called.
            boolean succeeded = false;
            try {
                setValue( runOnMatlabThread() );
                succeeded = true;
            } catch( Exception e ) {
                handleException( e, true );
            }

            if( succeeded ) {
                EventQueue.invokeLater( fRunOnEDT );
            }
        }
    };

    //==========================================================================
    public MatlabWorker() {
        this( null );
    }

    //==========================================================================
    /**
     * Creates MatlabWorker instance with MatlabMCR identifier.
     * @param matlabCommandQueue MATLAB session to run on; if null, the
     *  main Matlab session is used.
     */
    public MatlabWorker( MatlabMCR matlabCommandQueue ) {
        fMatlabMCR = matlabCommandQueue;
    }

    //==========================================================================
    /**
     * Queues up MatlabWorker for execution on Matlab thread.
     */
    public void start() {
        // Already on the MATLAB thread, the work runs synchronously inside start(), so
        // runOnMatlabThread() finishes before start() returns; the EDT step is still deferred
        // through invokeLater.
        if( NativeMatlab.nativeIsMatlabThread() ) {
            fRunOnMT.run();
        } else if( fMatlabMCR == null ) {
            // With no MatlabMCR given, work is queued on the main MATLAB session.
            Matlab.whenMatlabIdle( fRunOnMT );
        } else {
            fMatlabMCR.whenMatlabIdle( fRunOnMT );
        }
    }
} // class MatlabWorker
