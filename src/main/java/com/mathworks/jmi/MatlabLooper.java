package com.mathworks.jmi;

import com.mathworks.services.message.MWHandler;
import com.mathworks.services.message.MWMessage;

/**
 * This class posts messages and runnables to the main MATLAB thread.
 */
public final class MatlabLooper {

    // Peer PI object
    private NativeMatlab fNativeMatlab = new NativeMatlab(true);
    // Static singleton access
    private static NativeMatlab sNativeMatlab = new NativeMatlab(false);

    /**
     * Constructor
     */
    MatlabLooper() {
    }

    /**
     * Post a MATLAB message without requiring a handler.
     * Must be called on MATLAB's main thread.
     * @param message The request.
     */
    public static void postMatlabMessage(MWMessage message) {
        // The assert runs only with assertions enabled. Otherwise the message is posted from any
        // thread.
        assert NativeMatlab.nativeIsMatlabThread();
        sNativeMatlab.postMatlabMessage(message);
    }

    /**
     * Send a message on MATLAB's main thread and wait for reply.
     * @param message the message
     * @return the reply value
     * @throws Exception If user not on MATLAB main thread
     */
    static Object sendMatlabMessage(MWMessage message) throws Exception {
        // Off the main thread this throws rather than waiting for a reply.
        if (NativeMatlab.nativeIsMatlabThread())
            return sNativeMatlab.sendMatlabMessage(message);
        throw new Exception("Must call this method from the MATLAB main thread");
    }

    /**
     * Callback to send a MATLAB message into the MATLAB main message bus
     * @param msg Message
     * @param handler Used to handle the message
     */
    void postMatlabMessage(MWMessage msg, MWHandler handler) {
        // An unavailable MATLAB is only reported through a printed stack trace, and the post is
        // still attempted.
        if (!Matlab.isMatlabAvailable()) {
            new RuntimeException("This call can only be made when MATLAB is "
                               + "available.  Check with Matlab.isMatlabAvailable().").printStackTrace();
        }

        // The handler is attached before posting so that the reply reaches it.
        msg.setHandler(handler);
        try {
            fNativeMatlab.postMatlabMessage(msg);
        } catch (Throwable rootCause) {
            // With no handler, the failure is rethrown wrapped in a RuntimeException.
            if (handler == null) {
                throw new RuntimeException(rootCause);
            } else {
                // With a handler, it still gets a reply, a RESULT with status -1, so it is
                // never left waiting.
                MWMessage reply = new MWMessage(Matlab.RESULT);
                reply.addInteger("status", -1);
                handler.messageReceived(reply);
            }
        }
    }

    /**
     * Posts a runnable object on MATLAB's main thread.
     * @param r runnable object
     * @param sync If true, wait for reply from MATLAB
     */
    void postMatlabRunnable(Runnable r, boolean sync) {
        // When sync is true, this waits for MATLAB to reply.
        fNativeMatlab.postMatlabRunnable(r, sync);
    }
}
