package com.mathworks.jmi.bean;

import com.mathworks.jmi.Support;

import java.util.Hashtable;

/** Collect class information for all known classes 
 * 
 *  This collects, hashes, identified and indexes all classes and class types 
 *  that the MatlabBeanInterface can understand natively.
 *
 * @see MatlabBeanInterface
 * @see ClassInfo
 */

public class ClassInfoServer {
  // the only possible error type is this invalid type
  public static final int INVALID_TYPE = -1;
  
  /**
   * Both tables and sNumTypes are only changed while holding this table's lock.
   */
  private static Hashtable sTypeToIndexTable = new Hashtable();
  /**
   * Maps an Integer index to the ClassWrapper for that class.
   */
  private static Hashtable sIndexToTypeTable = new Hashtable();
  private static ClassInfoServer clsHolder;
  /**
   * Next index to hand out. Starting at 1 means 0 is never assigned, and -1 is INVALID_TYPE.
   */
  private static int sNumTypes = 1;
  
  // add base types 
  static {
    // The fixed order gives fixed indices: byte 1, boolean 2, char 3, short 4, int 5, long 6,
    // float 7, double 8, then String 9.
    addClass(byte.class);
    addClass(boolean.class);
    addClass(char.class);
    addClass(short.class);
    addClass(int.class);
    addClass(long.class);
    addClass(float.class);
    addClass(double.class);
    try  {      
      addClass(Class.forName("java.lang.String"));
      if (Support.useAWT()) {
        addClass(Class.forName("java.awt.Color"));
        addClass(Class.forName("java.awt.Point"));
        addClass(Class.forName("java.awt.Rectangle"));
      } else {
        // The placeholders take the same three slots as the AWT classes, so the indices after them
        // do not depend on useAWT.
        addClass((new NoAWTColorPlaceHolder()).getClass());
        addClass((new NoAWTPointPlaceHolder()).getClass());
        addClass((new NoAWTRectanglePlaceHolder()).getClass());
      }
      addClass((new double[1]).getClass());
      addClass((new double[1][1]).getClass());
      addClass((new String[1]).getClass());
      
      addClass(Class.forName("com.mathworks.jmi.types.MLArrayRef"));
    }
    catch ( Exception e )
    {
      // If a lookup fails, the remaining base types are not added and later classes get lower
      // indices.
      e.printStackTrace();
    }
    clsHolder = new ClassInfoServer();
  }
  
  /** Add a class to the class global table 
   * 
   *  @param type a Java class
   *  @return the index of the class in the table
   */
  public final static int addClass(Class type)
  {
    int classIndex = INVALID_TYPE;    
    // The lookup and insert happen under one lock, so a class never gets two indices.
    synchronized (sTypeToIndexTable) {
      Integer foundIndex = (Integer)sTypeToIndexTable.get(type);
      
      if (foundIndex != null)
	classIndex = foundIndex.intValue();
      else
	{
	  // Entries are never removed, so an index stays valid for the life of the tables.
	  sTypeToIndexTable.put(type,new Integer(sNumTypes));
	  ClassWrapper cw = new ClassWrapper(type);
	  sIndexToTypeTable.put(new Integer(sNumTypes),cw);
	  classIndex = sNumTypes;
	  sNumTypes++;
	}
    }
    return classIndex;
  }
  
  
  /** Get the type ID for an input class of data 
   * 
   *  @param type a Java class
   *  @return an integer representing the class
   */

  public final static int getClassIndex(Class type)
  {
    int classIndex = INVALID_TYPE;    
    synchronized (sTypeToIndexTable) {
      Integer foundIndex = (Integer)sTypeToIndexTable.get(type);    
      if (foundIndex != null)
	classIndex = foundIndex.intValue();   
    }
    return classIndex;
  }
  
  /** Get the Class object associated with a specific integer number    
   * @param typeIndex index in the lookup table
   * @return the Class object at the index in the table
   */

  public final static Class getClass(int typeIndex)
  {
    Class cls = null;      
    synchronized (sTypeToIndexTable) {
      ClassWrapper wrapper = (ClassWrapper)sIndexToTypeTable.get(new Integer(typeIndex));
      if (wrapper != null)
	cls = wrapper.theClass;
    }
    return cls;
  }
	
  /** Retrieve the name of a class 
  * 
  * @param typeIndex index in the lookup table
  * @return the name of the Class object at the index in the table
  */

  public final static String getClassName(int typeIndex)
  {
    String result = null;      
    synchronized (sTypeToIndexTable) {
      ClassWrapper wrapper = (ClassWrapper)sIndexToTypeTable.get(new Integer(typeIndex));
      if (wrapper != null && wrapper.theClass != null)
	result = wrapper.theClass.getName().replace('.','/');
    }
    return result;
  }
  
  /** Get the class information associated with a specific integer number    
   *   
   * @param typeIndex index in the lookup table
   * @return a Class information object that contains all of the accessors and fields of a specific class 
   */
  
  public final static ClassInfo getClassInfo(int typeIndex)
  {
    ClassInfo result = null;
    ClassWrapper wrapper = null;
    synchronized (sTypeToIndexTable) {
      wrapper = (ClassWrapper)sIndexToTypeTable.get(new Integer(typeIndex));
    }
    if (wrapper != null)
      {
	// Built on first request and kept in the wrapper for later calls.
	if (wrapper.cInfo == null)
	  {
	    wrapper.cInfo = new ClassInfo(wrapper.theClass);
	  }
	result = wrapper.cInfo;
      }
    return result;
  }
  
  /** Find out if a class is an array of objects
   * 
   *  @param	typeIndex index in the lookup table 
   *  @return TRUE if the class is an array.
   */

  public final static boolean isClassArray(int typeIndex)
  {
    boolean isArray = false;
    synchronized (sTypeToIndexTable) {
      ClassWrapper wrapper = (ClassWrapper)sIndexToTypeTable.get(new Integer(typeIndex));
      if (wrapper != null && wrapper.theClass != null)
	isArray = wrapper.theClass.isArray();
    }
    return isArray;
  }
}
