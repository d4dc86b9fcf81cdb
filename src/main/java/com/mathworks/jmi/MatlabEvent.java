package com.mathworks.jmi;

/**
 * An event indicating some important notification from MATLAB
 */
public class MatlabEvent {
    // Event type from MATLAB has exited
    public static final int MATLAB_QUITTING = 1;

    // Event type from MATLAB a control-C has occurred
    public static final int MATLAB_CTRLC = 2;

    // Event type from MATLAB has returned data
    public static final int MATLAB_REPLY = 3;

    /**
     * With the one-argument constructor, fStatus stays 0 and fResult stays null.
     */
    private int fEventType;
    private int fStatus;
    private Object fResult;


    /**
     * Constructor.
     * @param event Type of event
     */
    public MatlabEvent(int event) {
        fEventType = event;
    }
    
    /**
     * Constructor.
     * @param event Type of event
     * @param status
     * @param result
     */
    public MatlabEvent(int event, int status, Object result) {
        fEventType = event;
        fStatus = status;
        fResult = result;
    }

    /**
     * Getter for event type.
     * @return event type
     */
    public int getEventType() {
        return fEventType;
    }

    /**
     * The status is whatever the three-argument constructor was given, otherwise 0.
     */
    public int getStatus(){
        return fStatus;
    }

    public Object getResult(){
        return fResult;
    }

}
