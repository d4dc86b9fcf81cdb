/*
 * Callback interface that receives a return ID together with its return value.
 */
package com.mathworks.jmi;

public interface CompletionObserver
{   
    public void completed( int returnID, Object returnValue); 
}
