package com.mathworks.jmi.bean;

/**
  * <B> Java Bean interface called when coalescing events </B>
  
  * <P>
  * This interface is used to designate an event as coalesceable.  An event
  * can be combined with other similar events and executed only once for the
  * combined events.
  * <P>  
  */


public interface Coalesceable {
    /**
     * Return a new coalesced event object, given two events.
     * If the events cannot be coalesced, return null.
     */

    public Object coalesce (Object newObj); 
    
}
