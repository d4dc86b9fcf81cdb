/*
 * Passes bean callbacks and other event data to MATLAB through one static EventQueue. The data is
 * stored under a queue id, and NativeMatlab.postUserEventToMatlab then posts that id together with
 * an event ID. getEventData or getCallbackData later removes the entry by that id. Each queue
 * access holds the queue's own lock. addCallback keeps one instance per event ID in
 * sCallbackInterfaces and registers it on a MatlabBeanInterface for a bean index and callback
 * index.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.NativeMatlab;

import java.util.Hashtable;

/**
 * This class associates event IDs from MATLAB with Callback events on MATLAB
 * components
 */
public class MatlabCallbackInterface implements com.mathworks.jmi.bean.EventCallback {
    private static final EventQueue sEventQueue;
    
    private int fEventID;

    
    public MatlabCallbackInterface(int eventID) {
        super();
        fEventID = eventID;
    }
    
    /**
     * This routine injects the event into the MATLAB event queue
     */
    public final void sendEventToMatlab(int id) {
        NativeMatlab.postUserEventToMatlab(fEventID, id);
    }
    
    /**
     * Queues the callback data, unless it can be coalesced with a pending
     * callback, and notifies MATLAB of the new queue entry.
     */
    public final void executeCallback(Object beanObject, int beanIndex, int callbackIndex, Object eventData)
    {
    	CallbackData cbData = new CallbackData(beanObject, beanIndex, callbackIndex, eventData);
    	boolean callbackQueued = false;
        int id = 0;
        // The coalescing check and the add share one lock, so no other thread can add an entry
        // between them. Posting happens only after the lock is released.
        synchronized (sEventQueue)
        {
        	if(!sEventQueue.tryToCoalesceCallback(cbData))
        	{
        		id = sEventQueue.add(cbData);
        		callbackQueued = true;
        	}
        }
        
        // A coalesced callback posts nothing, because its data joined an entry that is already
        // queued and already posted.
        if(callbackQueued)
        {
        	sendEventToMatlab(id);
        }
    }
    
    public static void createMatlabEvent(int eventID, Object eventData)
    {
    	long id;
    	synchronized (sEventQueue) 
    	{
    		id = sEventQueue.add(eventData);
    	}
    	NativeMatlab.postUserEventToMatlab(eventID, id);
    }
    
    public static Object getEventData(int id) {
    	synchronized(sEventQueue)
    	{
    		return sEventQueue.remove(id);
    	}
    }
    
    public static CallbackData getCallbackData(int id)
    {
    	CallbackData result;
    	synchronized(sEventQueue)
    	{
    		result = (CallbackData)sEventQueue.remove(id);
    	}
    	return result;
    }

    static {
        sEventQueue = new EventQueue();
    }

    public static void addCallback(MatlabBeanInterface iface, int beanIndex, int callbackIndex, int eventID) {
        MatlabCallbackInterface callbackInterface;
        // Reuses the instance cached for this event ID and creates it only on first use.
        callbackInterface = sCallbackInterfaces.get(eventID);
        if (callbackInterface == null) {
            callbackInterface = new MatlabCallbackInterface(eventID);
            sCallbackInterfaces.put(eventID, callbackInterface);
        }
        iface.addCallback(beanIndex, callbackIndex, callbackInterface);
    }
    
    public static void removeCallback(MatlabBeanInterface iface, int beanIndex, int callbackIndex) {
        iface.removeCallback(beanIndex, callbackIndex);
    }

    private static Hashtable<Integer, MatlabCallbackInterface> sCallbackInterfaces = new Hashtable<Integer, MatlabCallbackInterface>();
}
