/*
 * Binds a bean to its bean and event indices. A callback call then supplies only the event data
 * and callback number, and all of these are forwarded to the EventServer.
 */
package com.mathworks.jmi.bean;

public class BeanUDDListenerAdapter
{
    private EventServer fEventServer;
    private Object fBean;
    private int fBeanIndex;
    private int fEventIndex;

    public BeanUDDListenerAdapter(EventServer eventServer, Object bean, int beanIndex, int eventIndex)
    {
        fEventServer = eventServer;
        fBean = bean;
        fBeanIndex = beanIndex;
        fEventIndex = eventIndex;
    }

    public final void executeCallback(Object eventData, int callbackNum)
    {
        fEventServer.executeCallback(fBean, fBeanIndex, fEventIndex, callbackNum, eventData);
    }
}
