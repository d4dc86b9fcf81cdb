/*
 * Holds a fixed-size array of EventCallback slots, each null until assigned.
 */
package com.mathworks.jmi.bean;

class CallbackInfo
{
    public EventCallback[] callbacks;

    public CallbackInfo(int numCallbacks)
    {
        callbacks = new EventCallback[numCallbacks];
    }
}
