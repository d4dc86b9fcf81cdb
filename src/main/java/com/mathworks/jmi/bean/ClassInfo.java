package com.mathworks.jmi.bean;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
* <B> Routines that constructs and maintains the interface between the Java MATLAB classes and Java classes. </B>
* <P>  This gathers all of the data necessary to map the Java class information into the abstract Matlab class 
* encapsulation.</P>
* <P>  This class is used almost exclusively by the MatlabBeanInterface class to determine exactly what information 
* is available about a java class.  Other classes within the MatlabBeanInterface package may make references but 
* not instantiate the classes.</P>
*
* @see MatlabBeanInterface
* @see ClassInfoServer
*/

public class ClassInfo {

    // public variables that are read by other classes in the MatlabBeanInterface
    public String   name = null;
    /**
     * True for array classes; then only name, isArray and arrayType are filled and the field and
     * constant tables stay null.
     */
    public boolean  isArray;
    /**
     * Table index from ClassInfoServer of the component type, set only for arrays.
     */
    public int      arrayType;
    /**
     * MATLAB-visible fields: the non-final public fields first, then the bean properties. Entry i
     * is read and written through accessor index i + constantNames.length; in the fFD example that
     * is index 2 for entry 0.
     */
    public String[] fieldNames = null;
    public int[]    fieldTypes = null;
    /**
     * Final public fields; entry i uses accessor index i.
     */
    public String[] constantNames = null;
    public int[]    constantTypes = null;
    
    
    
    // private variables that this class understands
    private int       fMaxFieldIndex;
    /**
     * Public fields with the finals first, so accessor index i below fFD.length means fFD[i], and
     * an index at or past fFD.length selects fPD[index - fFD.length]. Example: 2 final fields, 3
     * non-final fields and 4 properties give indices 0-1 for the constants, 2-4 for the fields and
     * 5-8 for fPD[0..3].
     */
    private Field[]   fFD = null;
    /**
     * Bean properties, or null when introspection failed.
     */
    private PropertyDescriptor[] fPD = null;
    
    /**
     * Stop class for introspection, so properties that come from Object itself, such as the one
     * from getClass, are not reported.
     */
    private static Class   fObjectClass = null;
    static
    {
	    try { fObjectClass = Class.forName("java.lang.Object");} catch (Exception e) {e.printStackTrace();}
    }

    
    /** Construct a class info given a class
     * 
     *  This constructs a class info object that the Bean interface can search for existing 
     *  java classes
     *  
     * @param aClass A Java class
     */
    
    public ClassInfo (Class aClass) {
	
	name = aClass.getName();
	isArray = aClass.isArray();
	
	if (isArray)
	    arrayType = ClassInfoServer.addClass(aClass.getComponentType());
	else {
	    Field[]   theFields = aClass.getFields();
	    PropertyDescriptor[] properties = null;
	    
	    
	    // acquire the bean property descriptors, excluding those inherited from Object
	    try {
		BeanInfo beanInfo = Introspector.getBeanInfo(aClass,fObjectClass);
		properties =  beanInfo.getPropertyDescriptors();
	    }
	    catch (Exception e) {
		// Any introspection failure leaves the class with its public fields only.
		properties = null;
	    }
	    
	    this.fPD = properties;
			
	    
	    // figure out how many final and non-final fields we have and list them
	    int finalCount = 0;
	    int nonfinalCount = 0;
	    // Sized for every public field; the two passes below fill it completely, finals first.
	    fFD = new Field[theFields.length];
			
	    // first let's list all of our final fields
	    for (int i=0; i<theFields.length; i++)
	    {
		if (Modifier.isFinal(theFields[i].getModifiers()))
		{
		    this.fFD[finalCount] = theFields[i];
		    finalCount++;
		}
	    }
	    // then the non-final fields follow the final ones
	    for (int i=0; i<theFields.length; i++)
	    {
		if (!Modifier.isFinal(theFields[i].getModifiers()))
		{
		    this.fFD[finalCount + nonfinalCount] = theFields[i];
		    nonfinalCount++;
		}
	    }
	    
	    // fields visible to MATLAB are the non-final fields plus the bean properties
	    int numFields = nonfinalCount;
	    
	    if (properties != null)
		numFields += properties.length;
	    
	    // One past the highest accessor index; in the fFD example 3 + 4 + 2 = 9.
	    fMaxFieldIndex = numFields + finalCount;
	    
	    
	    // allocate those field lists
	    fieldNames = new String[numFields];
	    fieldTypes = new int[numFields];
	    constantNames = new String[finalCount];
	    constantTypes = new int[finalCount];


	    // copy over those final fields
	    for (int i=0; i<finalCount; i++)
	    {
		Class type = fFD[i].getType();
		
		constantNames[i] = fFD[i].getName();
		// addClass registers the type if it is new, so every field type gets a table index.
		constantTypes[i] = ClassInfoServer.addClass(type);
	    }
		
	    // copy over the the non-final fields
	    for (int i=0; i<nonfinalCount; i++)
	    {
		// Non-final fields start at finalCount in fFD.
		Class type = fFD[i + finalCount].getType();
		
		fieldNames[i] = fFD[i + finalCount].getName();
		fieldTypes[i] = ClassInfoServer.addClass(type);
	    }
	    
	    // When properties is null, properties.length throws and the empty catch ends the loop;
	    // numFields counted no properties then, so the lists still match. An exception part way
	    // leaves the remaining slots null and 0, an index ClassInfoServer never hands out.
	    try {
		// get the property descriptors as well
		for (int i=0; i<properties.length; i++) {
		    // Property i lands after the non-final fields, matching accessor index fFD.length + i.
		    this.fieldNames[i + nonfinalCount] = properties[i].getName();
		    Class type = properties[i].getPropertyType();
		    this.fieldTypes[i+nonfinalCount] = ClassInfoServer.addClass(type);
		}
	    }
	    catch (Exception e) {}
	}
    }
    
    
    
    /*-------------------------------------------------------*/
    /* Accessor classes:                                     */
    /* These routines return fields from the java objects    */
    /* organized by class, field index, and field type       */
    /*-------------------------------------------------------*/
    
    /** Get a boolean field 
     *  
     * Get boolean field value.  This either uses reflection to get the field value or 
     * it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or false if it cannot be read
     */
    
    public boolean getBooleanField (Object classObj, int fieldIndex) {
	boolean rval = false;
	
	// Indices below fFD.length read the field by reflection; the rest call the property's read
	// method. fieldIndex must stay below fFD.length plus the number of properties, since the
	// descriptor lookup sits outside the try and throws to the caller. For static fields, the
	// constants included, Field ignores classObj.
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			// Field.getBoolean fails on any non-boolean field; the failure is printed and false
			// returned.
			rval = fFD[fieldIndex].getBoolean(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    // A property without a read method gives null here; the invoke below then throws inside
	    // the try and false is returned.
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		// The cast requires the getter to return a Boolean.
		rval = ((Boolean)readMethod.invoke(classObj,null)).booleanValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
		return rval;
    }
	
	

    /** Get a byte field 
     * 
     *  Get byte field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */
	
    public byte getByteField (Object classObj, int fieldIndex)
    {
	byte rval = 0;
		
	if (fieldIndex < fFD.length)
	    {                
		try
		    {
			// Field.getByte accepts only byte fields, since no other primitive widens to byte.
			rval = fFD[fieldIndex].getByte(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		rval = ((Byte)readMethod.invoke(classObj,null)).byteValue();
	    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	}
	return rval;
    }
	
    /** Get a character field 
     * 
     *  Get character field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */

    public char getCharField (Object classObj, int fieldIndex)
    {
	char rval = 0;
	
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			rval = fFD[fieldIndex].getChar(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		rval = ((Character)readMethod.invoke(classObj,null)).charValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;
    }

    /** Get a short field 
     * 
     *  Get short field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj  The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */

    public short getShortField (Object classObj, int fieldIndex)
    {
	short rval = 0;
		
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			// Field.getShort also widens a byte field.
			rval = fFD[fieldIndex].getShort(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		rval = ((Short)readMethod.invoke(classObj,null)).shortValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;
	
    }
	
	
    /** Get a integer field 
     * 
     *  Get integer field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */

    public int getIntField (Object classObj, int fieldIndex)
    {
	int rval = 0;
	
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			// Field.getInt widens byte, short and char fields.
			rval = fFD[fieldIndex].getInt(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		// The property path does not widen: the getter must return an Integer, or the cast fails
		// and 0 is returned.
		rval = ((Integer)readMethod.invoke(classObj,null)).intValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;
    }
	
	
    /** Get a long field 
     * 
     *  Get long field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */

    public long getLongField (Object classObj, int fieldIndex)
    {
	long rval = 0;
	
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			rval = fFD[fieldIndex].getLong(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		rval = ((Long)readMethod.invoke(classObj,null)).longValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;		
    }
	

    /** Get a float field 
     * 
     *  Get float field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */
    
    public float getFloatField (Object classObj, int fieldIndex)
    {
	float rval = 0;
		
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			rval = fFD[fieldIndex].getFloat(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		// Unlike the integral getters, any Number result is accepted, so an int or long property
		// can be read as float.
		rval = ((Number)readMethod.invoke(classObj,null)).floatValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;
    }
	
	
    /** Get a double field 
     * 
     *  Get double field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value, or 0 if it cannot be read
     */
	

    public double getDoubleField (Object classObj, int fieldIndex)
    {
	double rval = 0;
		
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			rval = fFD[fieldIndex].getDouble(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		// Any Number result is accepted, so every numeric property can be read as double.
		rval = ((Number)readMethod.invoke(classObj,null)).doubleValue();
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	return rval;
    }

    /** Get a JavaBean field (either a custom type or an array type)
     * 
     *  Get object field value.  This either uses reflection to get the field value or 
     *  it runs the accessor to get it.
     *  
     * @param classObj	The object from which we're acquiring the field
     * @param fieldIndex Index of the field to be queried
     * @return field value or null if it cannot be read
     */
    public Object getObjectField (Object classObj, int fieldIndex)
    {
	Object rval = null;
	
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			// Field.get boxes primitive fields, so this also works on them.
			rval = fFD[fieldIndex].get(classObj);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method readMethod = fPD[fieldIndex-fFD.length].getReadMethod();
	    try {
		rval = readMethod.invoke(classObj,null);
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}

	}
	return rval;
    }

    /*-------------------------------------------------------*/
    /* General field-setting accessor functions:             */
    /* These routines take field data from the MATLAB level  */
    /* and assigns them to the proper object.                */
    /*-------------------------------------------------------*/
    
    /** Set a boolean field 
     * 
     *  set boolean field value.  This either uses reflection to set the field value or 
     *  it runs the accessor to set it.
     *  
     * @param classObj	The object whose field is being set
     * @param fieldIndex Index of the field to be set
     * @param newValue	The new value of the boolean field
     */
	

    public void setBooleanField (Object classObj, int fieldIndex, boolean newValue) {
	// Final fields also sit below fFD.length; setting one through Field throws
	// IllegalAccessException, which is printed and the value is left unchanged.
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			fFD[fieldIndex].setBoolean(classObj,newValue);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    
	    // A read-only property has no write method; the invoke then throws inside the try and
	    // nothing is set.
	    Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
	    try {
		Object [] parms = new Object[1];
		// Method.invoke unwraps the Boolean for a primitive boolean parameter.
		parms[0] = new Boolean(newValue);
		writeMethod.invoke(classObj,parms);
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
    }
	
	
    /** Set a byte field 
     * 
     *  Set byte field value.  This either uses reflection to set the field value or 
     *  it runs the accessor to set it.
     *  
     * @param classObj	The object whose field is being set
     * @param fieldIndex Index of the field to be set
     * @param newValue	The new value of the byte field
     */
	

    public void setByteField (Object classObj, int fieldIndex, byte newValue)
    {
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			// Field.setByte widens into short, int, long, float and double fields.
			fFD[fieldIndex].setByte(classObj,newValue);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
	    try {
            Object [] parms = new Object[1];
            parms[0] = new Byte(newValue);
            writeMethod.invoke(classObj,parms);
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
    }
	

    /** Set character field value 
     *  
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the char field 
     * */

    public void setCharField (Object classObj, int fieldIndex, char newValue)
    {
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			fFD[fieldIndex].setChar(classObj,newValue);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
	else {
	    Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
	    try {
		Object [] parms = new Object[1];
		parms[0] = new Character (newValue);
		writeMethod.invoke(classObj,parms);
	    }
	    catch (Exception e)
		{
		    e.printStackTrace();
		}
	    
	}
	
    }

    /** Set short field value 
     * 
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the short field 
     * */

    public void setShortField (Object classObj, int fieldIndex, short newValue)
    {
	if (fieldIndex < fFD.length)
	    {
		try
		    {
			fFD[fieldIndex].setShort(classObj,newValue);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
		    }
	    }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                parms[0] = new Short(newValue);
        
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Set integer field value 
     * 
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the integer field */

    public void setIntField (Object classObj, int fieldIndex, int newValue)
    {
        if (fieldIndex < fFD.length) {
        
            try
            {
                // Field.setInt widens into long, float and double fields but fails on narrower
                // ones such as byte.
                fFD[fieldIndex].setInt(classObj,newValue);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                // invoke unwraps the Integer and may widen it, for example for a long setter
                // parameter.
                parms[0] = new Integer(newValue);
        
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Set long field value 
     * 
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the long field */
	
    public void setLongField (Object classObj, int fieldIndex, long newValue)
    {
        if (fieldIndex < fFD.length)
            {
                try
                    {
                        fFD[fieldIndex].setLong(classObj,newValue);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                parms[0] = new Long(newValue);
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
	

    /** Set float field value 
     * 
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the float field */

    public void setFloatField (Object classObj, int fieldIndex, float newValue)
    {
        if (fieldIndex < fFD.length)
            {
                try
                    {
                        fFD[fieldIndex].setFloat(classObj,newValue);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                parms[0] = new Float(newValue);
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
	
    /** Set double precision field value 
     * 
     * @param classObj the object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue	the new value of the double field */
	
	
    public void setDoubleField (Object classObj, int fieldIndex, double newValue)
    {
        if (fieldIndex < fFD.length)
            {
                try
                    {
                        fFD[fieldIndex].setDouble(classObj,newValue);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                parms[0] = new Double(newValue);
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
	
    /** Set JavaBean Object field value 
     * 
     * @param classObj The object whose field is being set
     * @param fieldIndex index of the field to be set
     * @param newValue the new object value of the field */
	
	
    public void setObjectField (Object classObj, int fieldIndex, Object newValue)
    {
        if (fieldIndex < fFD.length)
            {
                try
                    {
                        // For a primitive field Field.set unwraps a matching wrapper; null or a
                        // wrong type throws and is printed.
                        fFD[fieldIndex].set(classObj, newValue);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        else {
            Method writeMethod = fPD[fieldIndex-fFD.length].getWriteMethod();
            try {
                Object [] parms = new Object[1];
                // null is passed as it is; for a primitive setter parameter invoke then throws.
                parms[0] = newValue;
                writeMethod.invoke(classObj,parms);
            }
            catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }

}
