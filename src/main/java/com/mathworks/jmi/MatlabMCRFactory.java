package com.mathworks.jmi;

import com.mathworks.util.Log;

import java.util.Hashtable;

public class MatlabMCRFactory {
    private static Hashtable mcrs = new Hashtable(11);

    /* static method to get/make a MatlabMCR which is specific to the
     * current mcr
     */
    public static synchronized MatlabMCR getForCurrentMCR() {
        MatlabMCR mcr = null;

        // Warns only in standalone mode when the caller is not on the MATLAB thread. The instance
        // is still created or returned.
        if (!NativeMatlab.nativeIsMatlabThread() && Matlab.isStandaloneMode()) {
            Log.logException(new Exception("Warning: getting a MatlabMCR when not on MATLAB thread."));
        }

        Long key = new Long(NativeMatlab.retrieveMCRID());

        try {
            mcr = (MatlabMCR) mcrs.get(key);
        } catch (NullPointerException npe) {
            Log.logException(npe);
        }
        // Each MCR ID gets one shared MatlabMCR, which is created on first request. The method is
        // synchronized, so two threads cannot each create one.
        if (mcr == null) {
            mcr = new MatlabMCR();
            mcrs.put(key, mcr);
        }
        return mcr;
    }
}
