package com.mathworks.jmi;

import java.util.EventListener;

/**
 * Listener interface for MATLAB asynchronous events
 */
public interface MatlabListener extends EventListener {

    /**
     * Notification callback for MATLAB asynchronous events
     * @param event that notifies about asynchronous reply
     */
    public void matlabEvent(MatlabEvent event);
}
