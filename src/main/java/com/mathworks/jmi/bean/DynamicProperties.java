package com.mathworks.jmi.bean;

import java.beans.PropertyDescriptor;

/**
* <B> Java Bean interface that manages functions for querying and setting dynamic properties </B>
  
* <P>
  * This interface defines methods for accessing dynamic properties of
  * a bean class.  This interface is implemented to directly access the
  * any dynamic properties maintained by MatlabBeanClass objects.  The
  * dynamic property interface is written to take a direct Matlab call,
  * (as a name) retrieve the current value of the dynamic property, modify
  * it, and return it back to the Matlab level.
  * <P>  
  * <P>
  * In order to make a bean "dynamic", it has to implement each of the three
  * of the methods listed below.
*/


public interface DynamicProperties {

    /** query the property descriptors */
    public PropertyDescriptor[] getDynamicProperties();
    
        
    /** query a specific property value given the property name */
    public Object getDynamicPropertyValue(String name);
    
    /** set a specific property value given both the property name and value */
    public void setDynamicPropertyValue(String name, Object value);
}
