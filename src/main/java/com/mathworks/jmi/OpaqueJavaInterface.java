package com.mathworks.jmi;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

 /**
 *	jmi Opaque Java Interface.
 */
public class 	OpaqueJavaInterface {

	/*=============================================
	 * Private variables.
	 *=============================================*/
	private static Method sReloadableFindClass  = null;;

  /**
   * Opaque classes keep registered class loaders in a vector.
   * The registered class loaders to loadClass() methods and will each be invoked
   * on a Class.forName(...) in case the call to the latter fails.
   */
  private static Vector sClassLoaders = new Vector();

  /*=============================================
   * Public methods
   *=============================================*/
    
  /**
   * Control whether or not classes will be checked for reloadability.
   */
  public static void enableClassReloading(boolean enabled)
  {
    // Enabling only resolves the method. Names already cached by findClass keep their old result.
    if (enabled)
    {
      try{
        Class c = Class.forName("com.mathworks.jmi.ClassLoaderManager");
        if (c != null)
        {
          // The String parameter type is resolved through findClass, so it is cached like any
          // other lookup.
          sReloadableFindClass = c.getDeclaredMethod("findClass", new Class[] {findClass("java.lang.String")});
        }
      }
      catch(Exception e)
      {
        //Class cannot be found or method doesn't exist, report it
        System.out.println(e);
      }
    }
    else{
      sReloadableFindClass  = null;
    }
  }

  /**
   * Get classname of object.
   * Returns Object's classname.
   * @param obj Object
   * @return classname
   */
  public static String getObjectClassname(Object obj) {
    // Gives the slash form, e.g. "java/lang/String". A nested class keeps its '$'. A null obj
    // throws NullPointerException.
    return obj.getClass().getName().replace('.', '/');
  }

  /**
   * Check for method existence.
   * Return true if the named method exists in the named class, false if not.
   * @param className class name, ie: "java/lang/String"
   * @param methodName method name, ie: "length"
   * @return true or false based on the existence of the named method
   */
  public static boolean doesMethodExist(String className, String methodName) {
    boolean doesExist = false;

    // Matches on name alone, so any overload counts, including public methods inherited from
    // superclasses.
    Class clz = findClass(className);
    if (clz != null) {
      Method[] meths = clz.getMethods();

      for (int i = 0; i < meths.length; i++) {
        if (meths[i].getName().equals(methodName)) {		// A potential match.
          if (Modifier.isPublic(meths[i].getModifiers())) {		// A match.
            doesExist = true;
            break;
          }
        }
      }
    }

    return doesExist;
  }

  /**
   * Cache for findClass, keyed by dotted name. Every value is either a Class or sNull, never
   * anything else.
   */
  private static Hashtable sSearchedClass = new Hashtable(1997);
  // The value of a null class stored in the Hashtable
  private static String sNull = "";
    
  /**
   * Clears cached null entries and reloadable classes from sSearchedClass
   * @return void
   */
  private static void clearJavaClassCache()
  {
    synchronized(sSearchedClass)
    {
      Enumeration enumeration = sSearchedClass.keys();
      while(enumeration.hasMoreElements())
      {
        Object key = enumeration.nextElement();
        Object value = sSearchedClass.get(key);
        // The cast relies on the cache rule above: any value that is not sNull is a Class.
        if (sNull.equals(value) || ClassLoaderManager.isReloadable((Class)value))
        {
          sSearchedClass.remove(key);
        }
      }
    }
  }

  /**
   * Return class named by the passed in className.
   * Find the class named by the passed in className string.
   * @param className class name, ie: "java/lang/String"
   * @return the class if successful, null if the className was invalid
   */

  public static Class findClass(String className) {
    Class mClass = null;
    // Both "java/lang/String" and "java.lang.String" map to one cache key.
    String javaName = className.replace('/', '.');
    // Cache lookups, including failed ones
    Object entry = sSearchedClass.get(javaName);

    // Failed lookups are cached too. A class that becomes loadable later, for example through
    // registerClassLoader, keeps returning null until its entry is removed.
    if (entry != null) {
      if (sNull.equals(entry))
        return null;
      else
      {
        return (Class) entry;
      }
    }

    try {
      // Other exceptions and NoClassDefFoundError are swallowed so the fallback loaders still get
      // a turn.
      mClass = Class.forName(javaName);
    }
    catch (Exception e) {
      ;
    }
    catch (NoClassDefFoundError ndfe) {
      ;
    }
    catch (ExceptionInInitializerError eiie) {
      // A class whose static initializer failed is marked as missing before rethrowing. Later
      // calls return null instead of throwing again.
      synchronized (sSearchedClass) {
        sSearchedClass.put(javaName,sNull);
      }
      throw eiie;
    }
 
    if (mClass == null) {
      int numClassLoaders = sClassLoaders.size();
      // Loaders are tried in registration order, and the first one that returns a class wins.
      for (int i = 0; i < numClassLoaders; ++i)
      {
        ClassLoader fallback = (ClassLoader)sClassLoaders.elementAt(i);
        try {
          mClass = fallback.loadClass(javaName);
        }
        catch (Exception fallbackex)
        {
        }
        catch (NoClassDefFoundError ndfe)
        {
        } // try/catch
        if (mClass != null)
          break;
      }

      // The reloadable lookup runs only after Class.forName and every registered loader have
      // failed.
      if (sReloadableFindClass != null && mClass == null)
      {
        try {
          mClass = (Class)sReloadableFindClass.invoke(null, new Object[] {javaName});
        }
        catch (Exception e)
        {
          // mClass will still be null
        }
        catch (NoClassDefFoundError ndfe)
        {
          // mClass will still be null
        }
        catch (ExceptionInInitializerError eiie)
        {
          synchronized (sSearchedClass)
          {
            sSearchedClass.put(javaName,sNull);
          }
          throw eiie;
        }
      }
    }

    synchronized (sSearchedClass) 
    {
      // Two threads may resolve the same name at once. Hashtable makes each put atomic, and the
      // last put wins.
      sSearchedClass.put(javaName, mClass == null ? sNull : mClass);
    }

    return(mClass);
  }

  public static void registerClassLoader(ClassLoader classLoader)
  {
    // Duplicates are not checked. Registering a loader does not clear names already cached as
    // missing.
    sClassLoaders.addElement(classLoader);
  }

  /**
   * Get requested method signatures.
   * No signature parsing is done, everything is just passed back via java.lang.reflect getMethods
   */
  public static String[] getMethodsName(String className, String methodName) {
    String[] methodNames = null;
    Class clz = findClass(className);

    if (clz != null) {
      int numMethods = 0;
      Method[] meths = clz.getMethods();

      // Build up an array of all public methods.
      for (int jj = 0; jj < meths.length; jj++) {
        // Matching entries stay in place and non-matching ones are nulled, so the second pass
        // keeps getMethods order.
        if ((meths[jj].getName().equals(methodName)) && Modifier.isPublic(meths[jj].getModifiers())) {		// A match.
          ++numMethods;
        }
        else {
          //	Clear any references to non-matching methods.
          meths[jj] = null;
        }
      }

      // With no match the result stays null rather than an empty array.
      if (numMethods > 0) {
        int count = 0;
        methodNames = new String[numMethods];

        for (int jj = 0; jj < meths.length; jj++) {
          if (meths[jj] != null)
                methodNames[count++] = meths[jj].toString();
        }
      }
    }

    return methodNames;
  }
    
  public static String[] getMethodDescriptions(String className) {
    String[] methodNames = null;
    Class clz = findClass(className);

    if (clz != null) {
      int numCont = 0;
      int numMeths = 0;
      Constructor[] conts = clz.getConstructors();
      Method[] meths = clz.getMethods();
      int ii;

      // Count the number of public methods.
      for (ii = 0; ii < conts.length; ii++)
        if (Modifier.isPublic(conts[ii].getModifiers()))
          ++numCont;

      for (ii = 0; ii < meths.length; ii++)
        if (Modifier.isPublic(meths[ii].getModifiers()))
            ++numMeths;

      // Build up an array of all public methods.
      methodNames = new String[numCont+numMeths];

      int count = 0;
      for (ii = 0; ii < conts.length; ii++) {
        if (Modifier.isPublic(conts[ii].getModifiers()))
          methodNames[count++] = conts[ii].toString();
      }

      count = 0;
      for (ii = 0; ii < meths.length; ii++) {
        if (Modifier.isPublic(meths[ii].getModifiers()))
          methodNames[numCont + (count++)] = meths[ii].toString();
      }
    }

    return methodNames;
  }

  public static boolean doesFieldExist(String className, String fieldName) {
    boolean exists = false;
    Field Fld = null;

    Class clz = findClass(className);
    if (clz != null) {
      try {
        // getField finds public fields declared in the class, its superclasses and its interfaces.
        // NoSuchFieldException leaves Fld null.
        Fld = clz.getField(fieldName);
      }
      catch (Exception e) {
        Fld = null;
      }
    }

    if (Fld == null) {}
    else if (Modifier.isPublic(Fld.getModifiers())) {		// A match.
      exists = true;
    }

    return exists;
  }

  public static String[] getFieldNames(String className) {
    String[] fieldNames = null;
    Class clz = findClass(className);

    if (clz != null) {
      Field[] Flds = clz.getFields();

      int count = 0;
      Hashtable table = null;
      // table stays null only when there are no fields, and then the loop below never runs.
      if (Flds.length > 0)
        table = new Hashtable(Flds.length);

      for (int i = 0; i < Flds.length; i++) {
            if (!Modifier.isPublic(Flds[i].getModifiers()))
        Flds[i] = null;
            else {
        Integer  index = new Integer(i);
        // table maps each name to the index where it was last seen.
        Integer prev = (Integer)table.put(Flds[i].getName(), index);

        // Example: fields a, b, a. After i=1, count is 2. At i=2, prev is 0 and Flds[0] is still
        // set, so count drops to 1. Both a slots are nulled, and the result is ["b"]. A third a
        // finds prev=2 already null and does not decrement again.
        if (prev == null)
                ++count;
        else {
                // Fields with a duplicate name are dropped, and the name counted once is taken
                // back.
                if (Flds[prev.intValue()] != null)
                  --count;
          Flds[index.intValue()] = null;
                Flds[prev.intValue()] = null;
        }
            }

      }

      fieldNames = new String[count];
      count = 0;
      for (int i = 0; i < Flds.length; i++)
        if (Flds[i] != null)
          fieldNames[count++] = Flds[i].getName();

    }

    return fieldNames;
  }

  public static String getFieldsName(String className, String fieldName) {
    String fields = null;

    Class clz = findClass(className);
    if (clz != null) {
      Field[] Flds = clz.getFields();

      // Only the first public field with this name is described.
      for (int ii = 0; ii < Flds.length; ii++)
      if (Flds[ii].getName().equals(fieldName) && Modifier.isPublic(Flds[ii].getModifiers())) {
        fields = Flds[ii].toString();
        break;
      }
    }

    return fields;
  }

  public static String[] getFieldDescriptions( String className ) {
    String[] fieldNames = null;
    Class clz = findClass( className );

    if( clz != null ) {
    Field[] Flds = clz.getFields();

    // Unlike getFieldNames, every field is listed, including repeated names.
    fieldNames = new String[Flds.length];

    for (int ii = 0; ii < Flds.length; ii++)
      fieldNames[ii] = Flds[ii].toString();
    }

    return fieldNames;
  }


  /**
   * String getSignatureOfClass( Class clz ) {}
   */
  public static String getSignatureOfClass( Class<?> clz ) {
    // Builds a JVM type descriptor, e.g. int[][] gives "[[I" and String gives
    // "Ljava/lang/String;". A null clz throws NullPointerException.
    StringBuffer sb = new StringBuffer();
    Class<?> c = clz;
    if( clz.isArray() ) {
        sb.append('[');

        Class<?> arrayType = clz.getComponentType();
        // Arrays recurse once per dimension, adding one '[' each time.
        String componentSignature = getSignatureOfClass(arrayType);
        sb.append(componentSignature);
    }
    else {
        if( c.isPrimitive() ) {
            if( c.equals(void.class) ) {
                sb.append('V');
            }
            else if( c.equals(boolean.class) ) {
                sb.append('Z');
            }
            else if( c.equals(byte.class) ) {
                sb.append('B');
            }
            else if( c.equals(char.class) ) {
                sb.append('C');
            }
            else if( c.equals(short.class) ) {
                sb.append('S');
            }
            else if( c.equals(int.class) ) {
                sb.append('I');
            }
            else if( c.equals(long.class) ) {
                sb.append('J');
            }
            else if( c.equals(float.class) ) {
                sb.append('F');
            }
            else if( c.equals(double.class) ) {
                sb.append('D');
            }
        }
        else {
            sb.append('L').append(c.getName().replace('.', '/')).append(';');
        }
    }

    return sb.toString();
  }

  /**
   * String getSignatureOfClassname( String className )
   */
  public static String getSignatureOfClassname( String className ) {
    String sig = null;
    Class<?> clz = findClass( className );

    if( clz != null ) {
        sig = getSignatureOfClass( clz );
    }

    return sig;
  }

  /**
   * String getFieldSignature( String className, String fieldName )  {}
   */
  public static String getFieldSignature( String className, String fieldName ) {
    String fieldSig = null;

    Field Fld = null;

    Class clz = findClass( className );
    if( clz != null ) {
      try {
        Fld = clz.getField( fieldName );
      }
      catch( Exception e ) {
        // leave fld null.
      }
    }

    if( Fld == null ) {
    }
    else if( Modifier.isPublic(Fld.getModifiers()) ) {		// A match.
        fieldSig = getSignatureOfClass( Fld.getType() );
    }

    return fieldSig;
  }

  /**
   * String getSignatureOfObjectClass( Object obj ) {}
   */
  public static String getSignatureOfObjectClass( Object obj ) {
    String sig = null;
    if( obj != null ) {
    sig = getSignatureOfClass( obj.getClass() );
    }
    return sig;
  }

  /*=============================================
   * Helper functions
   *=============================================*/
  /**
   * Helper function to write signature to the Stringbuffer.
   */
  private static String makeSignature( Method m ) {
    StringBuffer sb = new StringBuffer();

    sb.append('(');

    Class[] args = m.getParameterTypes();
    for( int ii = 0; ii < args.length; ii++ ) {
      sb.append( getSignatureOfClass(args[ii]) );
    }
    sb.append(')');

    sb.append( getSignatureOfClass(m.getReturnType()) );

    return sb.toString();
  }

  /**
   * Helper function to write signature to the Stringbuffer.
   */
  private static String makeSignature( Constructor con ) {
    StringBuffer sb = new StringBuffer();

    sb.append('(');

    Class[] args = con.getParameterTypes();
    for( int ii = 0; ii < args.length; ii++ ) {
      sb.append( getSignatureOfClass(args[ii]) );
    }
    sb.append(')');

    // Constructors always use the void return code in their descriptor, e.g. Color(int,int,int)
    // gives "(III)V".
    sb.append('V');

    return sb.toString();
  }


  /**
   * String[] getMethodSignatures( String className, String methodName ) {}
   * A null methodName returns the constructor signatures.
   */
  public static String[] getMethodSignatures( String className, String methodName ) {
    String[] methSigs = null;
    Class clz = findClass( className );

    if( clz != null ) {
    Method[] meths;

    // Method descriptors look like "(Ljava/lang/String;[J)I" for int f(String, long[]). Every
    // overload with the name gives one entry.
    if( methodName == null ) {
      Constructor[] conts = clz.getConstructors();

      methSigs = new String[conts.length]; 
      for( int ii = 0; ii < conts.length; ii++ ) {
        methSigs[ii] = makeSignature( conts[ii] );
      }
    }
    else {
      Vector<Method> vMeths = new Vector<Method>();
      meths = clz.getMethods();

      // Find all methods with the matching name.  There could be multiple
      // public methods, so store them all in a Vector.
      for( int ii = 0; ii < meths.length; ii++ ) {
        if( meths[ii].getName().equals(methodName) ) {
          vMeths.addElement( meths[ii] );
        }
      }

      int numSigs = vMeths.size();
      methSigs = new String[numSigs];
      for( int ii = 0; ii < numSigs; ii++ ) {
        methSigs[ii] = makeSignature( vMeths.elementAt(ii) );
      }
    }
    }

    return methSigs;
  }

  /*=============================================
   * Functions for library array copy.
   *=============================================*/
  /**
   * Returns null if not an array.
   * Get number of dimensions and lengths with java.lang.reflection.
   */
  public static int[] getArrayDimensions(Object array) {
    int[] dims = null;

    // A null array throws NullPointerException. For new int[3][4] the result is {3, 1}.
    Class clz = array.getClass();
    if (clz.isArray()) {
      // Only the outer length is reported, as a single column.
      dims = new int[2];
      dims[0] = Array.getLength(array);
      dims[1] = 1;
    }
    
    return dims;
  }

  /*=============================================
   * Functions for determining equality.
   *============================================*/

  /**
   * boolean isEqual( Object mo1, Object mo2 )
   * returns true or false.
   */
  public static boolean isEqual( Object mo1, Object mo2 ) {
    Object  o1 = null;
    Object  o2 = null;

    if( (mo1 != null) && (mo2 != null) ) { // Neither object is a java null.
      Class c1 = mo1.getClass();
      Class c2 = mo2.getClass();
        
      // Different classes are still compared when one is an instance of the other, e.g. String[]
      // against Object[], or a subclass against its superclass.
      if( c1 != c2 ){     // inexact match?
        if( (!c1.isInstance(mo2)) && (!c2.isInstance(mo1)) ) {
          // Object classes are not compatible.  Early bailout.
          return false;
        }
      }

      if( c1.isArray() ) {
        int length1 = Array.getLength( mo1 );
        // A -1 length can never equal a real array length, so an array against a non-array fails
        // here.
        int length2 = -1;

        if( c2.isArray() ) {
          length2 = Array.getLength( mo2 );
        }

        if( length1 != length2 ) {
          return false;			// Array lengths don't match.
        }

        for( int ii = 0; ii < length1; ii++ ) {
          // Array.get boxes primitive elements, so int[]{1,2} and int[]{1,2} compare by value
          // through the recursion.
          o1 = Array.get( mo1, ii );
          o2 = Array.get( mo2, ii );

          if( !OpaqueJavaInterface.isEqual(o1,o2) ) {
            return false; // Subfield doesn't match.
          }
        }
        
        // If got this far, arrays match.
      }
      else {
        if( c2.isArray() ) {
          return false;	// Can't compare non-array with an array.
        }
        else {
          if( mo1.equals(mo2) == false ) {
            return false;
          }
        }
      }
    }
    else if( mo1 != mo2 ) {	// If both are Java null, return true.
      return false;
    }

    return true;
  }

  /** object and exception message array is returned. */
  public static Object[] serializeObject(Object o) {
    byte[] result = null;
    String exception_message = null;

    Object [] both = new Object [2];
    // The result is always two slots: bytes or null, then a message or null. A null o is reported
    // as "null is not serializable".
    if (o instanceof java.io.Serializable)
      try
      {
        // For serialization, use the regular java stream classes.
        ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ObjectOutputStream writer = new java.io.ObjectOutputStream(out);

        writer.writeObject(o);

        result = out.toByteArray();
        writer.flush();
        writer.close();
      }
      catch (java.lang.Exception e)
      {
        exception_message = "Could not serialize object: " + o + "\n" + e;
      }
    else
      exception_message = o + " is not serializable";

    both[0] = result;
    both[1] = exception_message;

    return both;
  }
    
  // This class resolver will fall back to the ClassLoaderManager to resolve a class.
  private static class ClassLoaderObjectInputStream extends ObjectInputStream
  {
    public ClassLoaderObjectInputStream(InputStream in) throws IOException
    {
      super(in);
    }

    /**
     * Classes not visible to the default resolution are looked up through ClassLoaderManager
     * instead.
     */
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
      try
      {
        return super.resolveClass(desc);
      }
      catch (ClassNotFoundException e)
      {
        return ClassLoaderManager.findClass(desc.getName());
      }
    }
  } // ClassLoaderObjectInputStream

  /** object and exception message array is returned. */
  public static Object[] unserializeObject(byte[] o) {
    Object result = null;
    String exception_message = null;

    Object [] both = new Object [ 2 ];

    java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(o);

    try
    {
      ObjectInputStream reader = new ClassLoaderObjectInputStream(in);

      result = reader.readObject();
      reader.close();
    }
    catch (java.lang.Exception e)
    {
      // On failure, slot 0 stays null and slot 1 carries the message.
      exception_message = "Could not deserialize object: " + e + "\n";
    }

    both[0] = result;
    both[1] = exception_message;

    return both;
  }

  public static boolean isObjectInstanceOfClass( Object obj, String className ) {
    boolean isInstance = false;
    Class clz = null;

    try {
      // A name like "[Ljava/lang/String;" reaches Class.forName as "[Ljava.lang.String;" through
      // findClass's slash-to-dot conversion.
      String lookup = className.startsWith("[")? className:className.replace('/', '.');
      clz = findClass(lookup);
    }
    catch( Exception e ) {
      /* do nothing */
    }

    if( clz != null ) {
      // A null obj gives false.
      isInstance = clz.isInstance( obj );
    }
    return isInstance;
  }
   
  public static boolean doesClassImplementInterface( Class clz, String interfaceName ) {
    boolean isImplemented = false;

    Class   iface = null;
    // Only interfaces listed directly on clz count. Those of superclasses or superinterfaces do
    // not.
    Class[] ifaces = clz.getInterfaces();

    if( ifaces == null ) {
      return isImplemented;  // if the class doesn't implement any interfaces, return false.
    }

    try {
      iface = findClass(interfaceName.replace('/','.'));
    }
    catch( Exception e ) {
      /* do nothing */
    }

    if( iface == null ) {
      return isImplemented;
    }

    for( int ii = 0; ii < ifaces.length; ii++ ) {
      if( ifaces[ii].equals(iface) ) {
        isImplemented = true;
        break;
      }
    }

    return isImplemented;
  }

  /**
   * Returns the hierarchy distance between the passed in class and the
   * passed in interface, or -1 if it is not reached.
   */
  private static int getInterfaceDistance(Class clz, Class iface, int distance) {
    int dist = -1;

    // Reached interface.  Return distance.
    Class[] ifaces = clz.getInterfaces();
    // Depth-first search. The first direct interface that equals or extends iface decides the
    // result, and the superclass is tried only when no interface path exists.
    if( ifaces != null ) {
      int num = ifaces.length;
      for( int ii = 0; ii < num; ii++ ) {
        if( ifaces[ii].equals(iface) ) {
          dist = distance;
          break;
        }

        if( iface.isAssignableFrom(ifaces[ii]) ) {
          dist = getInterfaceDistance(ifaces[ii], iface, distance+1);
          break;
        }
      }
    }

    if( dist == -1 ) {
      Class sc = clz.getSuperclass();  // superclass
      if( sc != null ) {
        if( sc.equals(iface) ) { // if the interface is equal to the class.
          // Each step to a superclass adds one.
          dist = distance + 1;
        }
        else {
          dist = getInterfaceDistance( sc, iface, distance+1 );
        }
      }
    }

    return dist;
  }

  /**
   * Returns the hierarchy distance between the class of each object and the
   * passed in class based on the rules for determining JAVA type compatibility.
   */
  public static int getClassDistance(Object obj, String className) {
    int distance = -1;
    Class mClass = null;

    try {
      mClass = findClass(className.replace('/','.'));   // map class to find
    }
    catch( Exception e ) {
      /* do nothing */
    }

    // First check for instance of, to determine compatibility.  Then use
    // class and matlab type rules to determine match algorithm.
    if( mClass == null || mClass.isInstance(obj) == false ) {
    }
    else {
      Class objectClass = obj.getClass();
      if( objectClass.equals(mClass) ) {
        // An exact class match is distance 0.
        return 0;
      }

      // Check array nesting to make sure comparing at same
      // nesting levels.
      int nestingDepth = 0;
      Class inner = mClass;
      while( inner.isArray() == true ) {
        nestingDepth++;
        inner = inner.getComponentType();
      }

      int objNestingDepth = 0;
      Class objInner = objectClass;
      while( objInner.isArray() == true ) {
        objNestingDepth++;
        objInner = objInner.getComponentType();
      }

      // Example: int[][] is an instance of Object[], but the depths are 2 and 1, so the result is
      // -1.
      if( nestingDepth != objNestingDepth ) {  // arrays not nested the same
        return distance;
      }

      // Check number of generations up the class hierarchy of the element types.
      if( inner.isInterface() ) {
        distance = getInterfaceDistance( objInner, inner, 0 );
      }
      else {
        // Counts superclass steps of the element type, e.g. Integer to Number is 1 and Integer to
        // Object is 2. String[] to Object[] is 1.
        Class superClass = objInner.getSuperclass();
        int   dist = 1;
        while( superClass != null ) {
          if( inner.equals(superClass) ) {
            distance = dist;
            break;
          }
          else {
            dist++;
            superClass = superClass.getSuperclass();
          }
        }
      }
    }

    return distance;
  }

  /**
   * Returns an array of classnames of the base class
   * followed by interfaces of the class.
   */
  public static String[] getBaseClassAndInterfaces(String name) {
    Vector baseClass = new Vector();

    Class mClass = findClass(name);
    if( mClass == null ) {
        return null;
    }
    // Object, interfaces and primitives have no superclass, so the list may start with an
    // interface. Names are in dotted form.
    Class superClass = mClass.getSuperclass();
    if( superClass != null ) {
        baseClass.addElement(superClass.getName());
    }

    // add in superclasses that are interfaces.
    Class[] ifaces = mClass.getInterfaces();
    if( ifaces != null ) {
        int len = ifaces.length;
        for( int ii = 0; ii < len; ii++ ) {
        baseClass.addElement(ifaces[ii].getName());
        }
    }

    String[] ret = new String[baseClass.size()];
    for( int ii = 0; ii < ret.length; ii++ ) {
        ret[ii] = (String)baseClass.elementAt(ii);
    }

    return ret;
  }

  /* Return the exception message from the passed in Throwable.
   * This functions handles two cases: a Java exception, or a MATLAB exception.
   * 1:Java exceptions, you will get the exception string from the stack trace (such as NullPointerException).
   * 2:Matlab exceptions, you will get the exception's own message.
   */
    public static String getExceptionMessage(Throwable ex)
    {
        String message;
        // MATLAB errors keep their own message. Any other Throwable becomes a header plus its full
        // stack trace.
        if( ex instanceof MatlabErrorException)
        {
            message = ex.getMessage();
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append( "Java exception occurred: \n" );
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The autoflush PrintWriter pushes each printed line into bos before toString reads
            // it.
            ex.printStackTrace(new PrintWriter(bos,true));
            sb.append(bos.toString());
            // Only one trailing '\n' is trimmed. A '\r' before it is kept.
            if( sb.charAt(sb.length() - 1) == '\n')
            {
                sb.setLength(sb.length() - 1);
            }
            message = sb.toString();
        }
        return message;
    }

  /**
   * Returns the passed in object unchanged.
   */
  private static Object localRef ( Object obj ) {
    return obj;
  }

  private static void printStrings(String[] strs, String header) {
        System.out.println(header);

        for (int i = 0; i < strs.length; i++)
            System.out.println("     " + strs[i]);
  }
    
  /** For testing. */
  public static void main(String[] args) {
        String instr = new String("foo");
        Color color = new Color(0, 0, 100);
        String strClassname = getObjectClassname(instr).replace('.', '/');
        String colorClassname = getObjectClassname(color).replace('.', '/');

        System.out.println("String classname: " + strClassname);
        System.out.println("Color classname: " + colorClassname);

        boolean hasGetClass = doesMethodExist(strClassname, "getClass");
        boolean hasToString = doesMethodExist(strClassname, "toString");
        boolean hasGetRed = doesMethodExist(colorClassname, "getRed");
        boolean hasGetFooBar = doesMethodExist(colorClassname, "getFooBar");

        System.out.println("method existence: " + hasGetClass + hasToString + hasGetRed + hasGetFooBar);

        String[] methDescs = getMethodDescriptions(strClassname);
        System.out.println();
        printStrings(methDescs, "String methods" );

        String[] methSigs = getMethodSignatures(strClassname, "toString");
        System.out.println();
        printStrings(methSigs, "toString sigs" );

        methSigs = getMethodSignatures(colorClassname, "RGBtoHSB");
        System.out.println();
        printStrings(methSigs, "RGBtoHSB sigs" );

        methSigs = getMethodSignatures(colorClassname, "getRed");
        System.out.println();
        printStrings(methSigs, "getRed sigs" );

        methSigs = getMethodSignatures(colorClassname, "getColor");
        System.out.println();
        printStrings(methSigs, "getColor sigs" );

        Color.getColor("biteme");
        
        methSigs = getMethodSignatures(colorClassname, null);
        System.out.println();
        printStrings(methSigs, "Color constructor sigs" );

        methSigs = getMethodSignatures("java/lang/StringBuffer", "append");
        System.out.println();
        printStrings(methSigs, "append sigs" );        

        methSigs = getMethodSignatures(strClassname, "notify");
        System.out.println();
        printStrings(methSigs, "notify" );        

        methSigs = getMethodSignatures("com/mathworks/jmi/TestClass", "testMethod");
        System.out.println();
        printStrings(methSigs, "TestClass testMethod" );

        methSigs = getMethodSignatures("com/mathworks/jmi/TestClass", null);
        System.out.println();
        printStrings(methSigs, "TestClass constructors" );

        try {
            int data[] = new int[5];
            // Writing past the end of a length-5 array deliberately throws, to exercise
            // getExceptionMessage.
            data[6] = 10;
        }
        catch( Exception e ) {
            String message = getExceptionMessage(e);
            System.out.println( message );
        }
    }
}
