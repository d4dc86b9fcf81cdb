package com.mathworks.jmi.bean;

/**
 *  Creates an object for passing around data associated with a callback for
 *  Java beans.
 */
public class CallbackData
{
    /**
     * Public fields, read directly by callers. A null beanObject or eventData means there is none.
     */
    public Object beanObject;
    public int beanIndex;
    public int callbackIndex;
    public Object eventData;

    /**
     *  @param  beanObject      Bean that is associated with the callback.  Put
     *                          null if there is no bean object.
     *
     *  @param  beanIndex       Index (beanIndex from User Data) of bean that
     *                          is associated with the object.
     *
     *  @param  callbackIndex   Index of callback to be called inside Matlab.
     *
     *  @param  eventData       Data that is associated with the event.  Put
     *                          null if there is no event data.
     */
    public CallbackData(Object beanObject, int beanIndex, int callbackIndex, Object eventData)
    {
        this.beanObject = beanObject;
        this.beanIndex = beanIndex;
        this.callbackIndex = callbackIndex;
        this.eventData = eventData;
    }
}
