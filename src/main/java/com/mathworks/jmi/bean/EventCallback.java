package com.mathworks.jmi.bean;

/**
* <B> Java Bean interface called when executing a wrapped callback </B>
  
  * <P>
  * This interface is used by the event server to dispatch a wrapped
  * callback to the MATLAB level.
  * <P>  
  */


public interface EventCallback {    
    /** Called by the event server to execute a wrapped callback */
    
    void executeCallback(Object object, int classIndex, int eventIndex, Object data);
}
