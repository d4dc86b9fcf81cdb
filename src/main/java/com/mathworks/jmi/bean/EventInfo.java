package com.mathworks.jmi.bean;

import java.lang.reflect.Method;

/**
* <B> Routines that enumerates the event information available to Matlab bean classes  </B>
* 
* 
* <P>  This describes a specific event and its Java type.</P>
* 
* @see MatlabBeanInterface
* 
*/

public class EventInfo {
    public String   eventName;
    public int      eventType;
    
    // constructor method
    
    /** Construct a Matlab visible event 
     * 
     * @param eventMethod Java method that contains all of the event information
     */

    public EventInfo(Method eventMethod) {
	this.eventName = eventMethod.getName();
	// Index of the first parameter's class; a method without parameters throws
	// ArrayIndexOutOfBoundsException here.
	this.eventType = ClassInfoServer.addClass(eventMethod.getParameterTypes()[0]);
    }
}
