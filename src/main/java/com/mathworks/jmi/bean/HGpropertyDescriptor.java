package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class HGpropertyDescriptor extends PropertyDescriptor {

    /**
     * Bit flags for per-property access; each occupies its own bit, so flags combine with | and
     * are tested with &.
     */
    public static final int GET = 1 << 0;
    public static final int SET = 1 << 1;
    public static final int DEFAULT = 1 << 2;
    public static final int INIT = 1 << 3;
    public static final int RESET = 1 << 4;
    public static final int WRITE = 1 << 5;
    public static final int COPY = 1 << 6;
    public static final int ABORTSET = 1 << 7;
    public static final int LISTENER = 1 << 8;
    public static final int PRIMITIVE = 1 << 9;

    /**
     * GET plus PRIMITIVE, 1 | 512 = 513. This is the read-only mask the bean interface gives
     * properties without a write method.
     */
    public static final int GET_ACCESS = GET | PRIMITIVE;

    /**
     * Everything except DEFAULT, INIT, RESET and WRITE.
     */
    public static final int GET_SET_ACCESS = GET
    | SET | COPY | ABORTSET | LISTENER | PRIMITIVE;

    /**
     * All ten bits, 1023, the same value fAccess starts with.
     */
    public static final int GET_SET_DEFAULT_ACCESS = GET
    | SET | DEFAULT | INIT | RESET | WRITE | COPY | ABORTSET | LISTENER | PRIMITIVE;
    
    

    /* combined access masks for
     * Set, Default, Init, Reset, Write plus Basic Access Mask
     */
    public static int SetDefaultInitResetWrite_ACCESS (int set,
    int Default,
    int init,
    int reset,
    int write) {
        // Each int argument multiplies its flag, so it must be 0 or 1. A 2 would shift the bit
        // into the next flag, for example SET * 2 == DEFAULT. GET, COPY, ABORTSET, LISTENER and
        // PRIMITIVE are always set.
        return (  GET
        |   SET * set
        |   DEFAULT * Default
        |   INIT  * init
        |   RESET *  reset
        | WRITE * write
        | COPY
        | ABORTSET
        | LISTENER
        | PRIMITIVE);
    }


    /**
     * Like SetDefaultInitResetWrite_ACCESS, except metalevel 1 clears COPY, ABORTSET, LISTENER and
     * PRIMITIVE and metalevel 0 keeps them. metalevel must be 0 or 1, because 1 - metalevel
     * multiplies the flags.
     */
    public static int SetDefaultInitResetWriteMeta_ACCESS (int set,
    int Default,
    int init,
    int reset,
    int write,
    int metalevel) {
        return (  GET
        |   SET * set
        |   DEFAULT * Default
        |   INIT  * init
        |   RESET *  reset
        | WRITE * write
        | COPY * (1-metalevel)
        | ABORTSET * (1-metalevel)
        | LISTENER * (1-metalevel)
        | PRIMITIVE * (1-metalevel) );
    }

    /**
     * Only GET is fixed here. Every other flag is taken from its 0/1 argument.
     */
    public static int SetDefaultInitResetWriteCopyAbortsetListenerPrimitive_ACCESS
	    (int set,
    	 int Default,
	     int init,
	     int reset,
	     int write,
	     int copy,
	     int Abortset,
    	 int listener,
    	 int primitive) {
        return (  GET
        |   SET * set
        |   DEFAULT * Default
        |   INIT  * init
        |   RESET *  reset
        | WRITE * write
        | COPY * copy
        | ABORTSET * Abortset
        | LISTENER * listener
        | PRIMITIVE * primitive);
    }
 

    /**
     * New descriptors start with every access bit set until a constructor or setAccess narrows
     * them.
     */
    private int fAccess = GET | SET | DEFAULT | INIT | RESET | WRITE | COPY | ABORTSET | LISTENER | PRIMITIVE;
 
    /**
     * Property kinds held in fPropType. They are plain values, not bit flags, so a property has
     * exactly one.
     */
    public final static int DISPLAY_PROP = 0;
    public final static int OVERRIDE_PROP = 1;
    public final static int GRANDFATHERED_PROP = 2;
    public final static int GRANDFATHERED_already_warned_PROP = 3;
    public final static int GRANDFATHERED_never_warn_PROP = 4;
    public final static int HIDDEN_PROP = 5;

    private int fPropType = DISPLAY_PROP; // default is visible
    private Object fFactoryValue = null;

    /**
     * The HGpropertyDescriptor constructor takes the name of a simple property
     * and the class of the bean it belongs to.
     *
     * @param propertyName The programmatic name of the property.
     * @param beanClass The Class object for the target bean.
     * @exception IntrospectionException if an exception occurs during
     *              introspection.
     */
    public HGpropertyDescriptor(String propertyName, Class beanClass)
    throws IntrospectionException {
	super(propertyName, beanClass);
    }
    public HGpropertyDescriptor(String propertyName,
        Class beanClass,
        String readMethodName,
        String writeMethodName) throws IntrospectionException {
        super( propertyName, beanClass, readMethodName,  writeMethodName);
    }

    /**
     * This constructor takes the name of a simple property, and Method
     * objects for reading and writing the property.
     *
     * @param propertyName The programmatic name of the property.
     * @param readMethod The method used for reading the property value.
     * @param writeMethod The method used for writing the property value.
     */
    public HGpropertyDescriptor(String propertyName,
				Method readMethod,
				Method writeMethod)
				throws IntrospectionException {
	super(propertyName, readMethod, writeMethod);
    }



    /**
     * The HGpropertyDescriptor constructor takes the name of a simple property,
     * the class of the bean it belongs to, its access and its type.
     *
     * @param propertyName The programmatic name of the property.
     * @param beanClass The Class object for the target bean.
     * @param access The property access.
     * @param aPropType The property type.
     * @exception IntrospectionException if an exception occurs during
     *              introspection.
     */
    public HGpropertyDescriptor(String propertyName, Class beanClass, int access, int aPropType)
    throws IntrospectionException {
        // Access and type are assigned only after the delegated constructor returns, so they
        // replace the all-bits default.
        this (propertyName, beanClass);
	    this.fAccess =  access;
        this.fPropType = aPropType;
    }
    public HGpropertyDescriptor(String propertyName,
        Class beanClass,
        String readMethodName,
        String writeMethodName,
        int access,
        int aPropType) throws IntrospectionException {
        this (propertyName, beanClass, readMethodName,  writeMethodName);
        this.fAccess =  access;
        this.fPropType = aPropType;
    }

    /**
     * This constructor takes the name of a simple property, and Method
     * objects for reading and writing the property.
     *
     * @param propertyName The programmatic name of the property.
     * @param readMethod The method used for reading the property value.
     * @param writeMethod The method used for writing the property value.
     * @param access The property access.
     * @param aPropType The property type.
     */
    public HGpropertyDescriptor(String propertyName,
        Method readMethod,
        Method writeMethod,
        int access,
        int aPropType)
    throws IntrospectionException {
        this (propertyName, readMethod, writeMethod);
        this.fAccess =  access;
        this.fPropType = aPropType;
    }



 
    /**
     * Returns the property access.
     *
     * @return The property access.
     */
    public int GET_ACCESS() {
        // Same name as the GET_ACCESS constant, but this returns the whole current mask, not just
        // the GET bit.
        return fAccess;
    }
 

    /**
     * Sets the property access.
     *
     * @param access The new access.
     */
    public void setAccess(int access) {
        this.fAccess = access;
    }

    /**
     * Add a property access.
     *
     * @param access The additional access.
     */
    public void addAccess(int access) {
        // Sets the given bits and leaves the others unchanged.
        this.fAccess |= access;
    }

    /**
     * Remove a property access.
     *
     * @param access The access to remove.
     */
    public void removeAccess(int access) {
        // Clears the given bits and leaves the others unchanged.
        this.fAccess &= ~access;
    }

    public boolean isGetEnabled() {
        return (fAccess & GET) != 0;
    }
    public boolean isSetEnabled() {
        return  (fAccess & SET) != 0;
    }
    public boolean isDefaultEnabled() {
        return  (fAccess & DEFAULT) != 0;
    }
 
    public boolean isInitEnabled() {
        return  (fAccess & INIT) != 0;
    }
    public boolean isResetEnabled() {
        return  (fAccess & RESET) != 0;
    }

    public boolean isWriteEnabled() {
        return  (fAccess & WRITE) != 0;
    }
    public boolean isCopyEnabled() {
        return  (fAccess & COPY) != 0;
    }
    public boolean isAbortsetEnabled() {
        return  (fAccess & ABORTSET) != 0;
    }
    public boolean isListenerEnabled() {
        return  (fAccess & LISTENER) != 0;
    }
    public boolean isPrimitiveEnabled() {
        return  (fAccess & PRIMITIVE) != 0;
    }




    /**
     * Returns the property type.
     *
     * @return The property type.
     */
    public int getType() {
        return fPropType;
    }

    /**
     * Sets the property type.
     *
     * @param propType The new property type.
     */
    public void setType(int propType) {
        this.fPropType = propType;
    }


    public boolean isDisplayProperty() {
        return (fPropType == DISPLAY_PROP);
    }
    public boolean isOverrideProperty() {
    return (fPropType == OVERRIDE_PROP);
    }

    public boolean isHiddenProperty() {
        return (fPropType == HIDDEN_PROP);
    }
    /**
     * True only for GRANDFATHERED_PROP. GRANDFATHERED_already_warned_PROP and
     * GRANDFATHERED_never_warn_PROP do not match.
     */
    public boolean isGrandfatheredProperty() {
        return (fPropType == GRANDFATHERED_PROP);
    }

    public Object getFactoryValue(){
        return fFactoryValue;
    }

    public void setFactoryValue(Object aFactoryValue){
        fFactoryValue = aFactoryValue;

    }     
}
