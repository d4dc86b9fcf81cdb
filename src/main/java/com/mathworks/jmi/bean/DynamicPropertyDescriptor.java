package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/** Property Descriptor that allows a custom type 
 * 
 *  This is a customized implementation of the PropertyDescriptor class that has the ability to set the 
 *  property Class type for any of the attributes that are stored in a dynamic property vector.
 */

class DynamicPropertyDescriptor extends PropertyDescriptor {
    public Class fTypeClass;
    
    /** construct a property accessing object 
     * 
     * @param	name	Name of the property being set or returned
     * @param	type	Type of the property being queried
     */
    public DynamicPropertyDescriptor(String name, Class type) throws IntrospectionException {
	// No read or write method is given, so the type cannot be derived from them; getPropertyType
	// returns fTypeClass instead.
	super(name,null,null);
	fTypeClass = type;
    }
    
    
    /** returns the type of the property 
     * 
     * @return property type as a Class type
     */
    public Class getPropertyType() {
	return fTypeClass;
    }
}
