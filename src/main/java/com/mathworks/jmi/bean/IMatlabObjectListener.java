/*
 * Declares an event listener type whose single method receives a MatlabObjectEvent.
 */
package com.mathworks.jmi.bean;

import java.util.EventListener;

public interface IMatlabObjectListener extends EventListener{
    public void handleEvent(MatlabObjectEvent m); 
}
