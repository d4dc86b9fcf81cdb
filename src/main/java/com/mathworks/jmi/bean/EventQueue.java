package com.mathworks.jmi.bean;

/**
* <B> Java Bean interface for queuing events </B>
  
  * <P>
  * This stores callback events, checking if each event can be
  * coalesced with another.  It stores and removes events, growing
  * in length as needed.
  * <P>  
  */


public class EventQueue {

    static final int MAX_EVENTS = 1024;    
    private Object[] fQueue;
    
    /**
     * Slot that add tries next; it wraps to 0 at the end of the array.
     */
    private int fEventCounter;
    private int fNumEventsInQueue;
    
    public EventQueue() {
	fQueue = new Object[MAX_EVENTS];
	fEventCounter = 0;
	fNumEventsInQueue = 0;
    }
    
    public final boolean tryToCoalesceCallback(CallbackData newCallback) {
	boolean wasCoalesced = false;
	
	// only coalesce coalesceable events, must check if
	// interface is supported
	
	if (!(newCallback.eventData instanceof Coalesceable))
	    return wasCoalesced;
	
	// loop through the entire list of callbacks, checking if
	// each one is coalesceable with the new callback
	
	int length = fQueue.length;
	
	for (int i=0;i<length; i++) {
	    if (fQueue[i] != null && fQueue[i] instanceof CallbackData) {
	    	CallbackData queuedCallback = (CallbackData)fQueue[i];
		// Only an event for the same bean object (by identity), bean index and callback index is
		// merged; the first queued one whose coalesce returns non-null takes the merged data.
		if (queuedCallback.beanObject == newCallback.beanObject    &&
		    queuedCallback.beanIndex == newCallback.beanIndex      &&
		    queuedCallback.callbackIndex == newCallback.callbackIndex  &&
			    queuedCallback.eventData instanceof Coalesceable) {
		    
		    Coalesceable queuedData = (Coalesceable)queuedCallback.eventData;
		    Object coalescedData = queuedData.coalesce(newCallback.eventData); 
		    if (coalescedData != null) {
			queuedCallback.eventData = coalescedData;
						
			// break out of this loop
			
			return true;
		    }
		}
	    }
	}
	
	return false;
    }
    
    public final int queueCapacity() {
	return fQueue.length;
    }

    public final int add(Object x) {
	
	// Only the slot at fEventCounter is checked; if it is taken the array grows by MAX_EVENTS even
	// when other slots are free. Example: a full 1024-slot queue becomes 2048 slots and the new
	// entry goes to slot 1024.
	if (fQueue[fEventCounter] != null) {
	    int index;
	    
	    // the next slot is taken, so grow the queue by MAX_EVENTS slots
	    
	    Object[] newQueue = new Object[fQueue.length + MAX_EVENTS];
	    
	    for (index = 0; index < fQueue.length; index++) {
		newQueue[index] = fQueue[index];
	    }
	    
	    fEventCounter = index;
	    fQueue = newQueue;
	}
	
	// put it where we found an open spot
	
	int index = fEventCounter;
	fQueue[fEventCounter++] = x;
	fNumEventsInQueue++;
	
	// see if we need to wrap to the front of the queue

	if (fEventCounter == fQueue.length)
	    fEventCounter = 0;
	
	// The returned slot is the handle that remove takes.
	return index;
    }
    
    public final Object remove(int index) {

	Object rval = null;
	
	if (index < fQueue.length) {
	    rval = fQueue[index];
	    fQueue[index] = null;
	    fNumEventsInQueue--;
	}
	
 	// if we have cleared out the queue and it has grown
 	// beyond its initial size, reallocate a smaller
 	// queue and relocate the counter.
	
	if (fNumEventsInQueue == 0 &&
	    fQueue.length > MAX_EVENTS) {
	    // Only reached when every slot is empty, so no handle from add still refers to an entry.
	    fQueue = new Object[MAX_EVENTS];
	    fEventCounter = 0;
	}

	return rval;
    }
}
