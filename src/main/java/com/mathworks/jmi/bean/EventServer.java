package com.mathworks.jmi.bean;

import com.mathworks.util.IntHashtable;

/**
* <B> Java Bean interface for Matlab server-specific callback handling </B>
  
  * <P>
  * This stores callback information for a classIndex of bean objects, and
  * maps callback events to the MATLAB level.  This allows for one-to-one
  * mapping of callbacks to bean events, placing all interfacing with
  * bean-specific implementations out of MatlabBeanInterface.
  * <P>  
  */


public class EventServer {
    
    private MatlabBeanInterface fBeanInterface;
    private IntHashtable fListenerTable;
    
    /** Construct an event server 
     * 
     * @param beanInterface bean interface that supplies the callback layout
     */
    
    public EventServer(MatlabBeanInterface beanInterface) {
	fListenerTable = new IntHashtable();
	fBeanInterface = beanInterface;
    }
    
    /** Add a callback to the event table 
     * 
     * @param classIndex index of the class for which this event is created
     * @param eventIndex index of the callback slot to set
     * @param callback Matlab callback 
     */

    public void addCallback(int classIndex, int eventIndex, EventCallback callback) {
	CallbackInfo info = (CallbackInfo)fListenerTable.get(classIndex);
	if (info == null) {
	    // The slot array is sized by the bean interface's callback count when the class gets its
	    // first callback.
	    int numCallbacks = fBeanInterface.getNumberOfCallbacks();
	    info = new CallbackInfo(numCallbacks);
	    fListenerTable.put(classIndex, info);
	}

	// eventIndex is used directly as a slot, the numbering getCallbackIndex yields in
	// executeCallback, and must be below that count. A second add to the same slot replaces the
	// earlier callback.
	info.callbacks[eventIndex] = callback;
    }
    
    /** Remove a callback from the event table
     * 
     * @param classIndex index of the class for which this event is created
     * @param eventIndex index of the callback slot to clear
     */

    public void removeCallback(int classIndex, int eventIndex) {
	CallbackInfo info = (CallbackInfo)fListenerTable.get(classIndex);
	if (info != null) {
	    info.callbacks[eventIndex] = null;

	    // drop the entry once no callbacks remain
	    int i;
	    for (i=0; i < info.callbacks.length; i++) {
		if (info.callbacks[i] != null)
		    break;
	    }
	    
	    // All slots are empty, so the entry is dropped and the next addCallback allocates a fresh
	    // array.
	    if (i == info.callbacks.length) {
		fListenerTable.remove(classIndex);
	    }
	}
    }
    
    /** Executes the callback 
     * 
     * @param obj bean object that the callback is being executed for
     * @param classIndex index of the class the callback is registered for
     * @param callbackType type of bean callback
     * @param eventIndex index of the event in question
     * @param eventData data passed along with this event 
     */
    
    public void executeCallback(Object obj, int classIndex, int callbackType, int eventIndex, Object eventData) {
	CallbackInfo info = (CallbackInfo)fListenerTable.get(classIndex);
	if (info != null)
	    {
		// Maps the callback type and event to a slot; the callback receives that slot, not
		// eventIndex.
		int callbackIndex = fBeanInterface.getCallbackIndex(callbackType, eventIndex);
		if (info.callbacks[callbackIndex] != null)
		    info.callbacks[callbackIndex].executeCallback(obj, classIndex, callbackIndex, eventData);
	    }
    }
}
