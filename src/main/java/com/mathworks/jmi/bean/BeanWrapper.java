/*
 * Holds a bean and its per-event handlers only through weak references, so the wrapper does not
 * keep them reachable. getBean returns null once the bean has been collected.
 */
package com.mathworks.jmi.bean;

import java.lang.ref.WeakReference;

/**
 *  Wrapper for beans.
 */
class BeanWrapper
{
    private WeakReference bean;
    private WeakReference[] eventHandlers;

    public BeanWrapper(Object bean, int numEvents)
    {
        int i;

        this.bean = new WeakReference(bean);

        eventHandlers = new WeakReference[numEvents];

        for (i = 0; i < numEvents; i++)
        {
            eventHandlers[i] = null;
        }
    }
    
    public Object getBean()
    {
        return bean.get();
    }

    public Object getHandler(int eventNum)
    {
        // Null both when no handler was set and when it was collected; eventNum must lie in 0 to
        // numEvents-1.
        Object ret = null;

        if (eventHandlers[eventNum] != null)
        {
            ret = eventHandlers[eventNum].get();
        }

        return ret;
    }
    
    public void setHandler(Object obj, int eventNum)
    {
        WeakReference ref;

        // Passing null clears the slot rather than storing a reference.
        if (obj == null)
        {
            ref = null;
        }
        else
        {
            ref = new WeakReference(obj);
        }

        eventHandlers[eventNum] = ref;
    }
}
