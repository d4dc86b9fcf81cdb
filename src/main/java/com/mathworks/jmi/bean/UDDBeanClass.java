/*
 * Generates JVM class files in memory that wrap UDD objects as Java beans, defines them through
 * one shared class loader and caches the results by UDD class name. getClassFile emits a subclass
 * of UDDObject with a constructor taking a long handle. Its property getters and setters call the
 * inherited get_*_value and set_value methods with a long property-info constant, and its other
 * methods box their arguments into an Object array for invokeMethod. getBeanInfoClassFile emits a
 * SimpleBeanInfo subclass that forwards to a UDDBeanInfoUtil held in a static field.
 * createUDDBeanClass defines the wrapper, records its property map, defines the bean info class
 * and then injects the UDDBeanInfoUtil, while a per-name counter advanced by removeUDDBeanClass
 * keeps regenerated class names distinct.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/** This class provides functionality for creating Java Bean wrapper classes
*   for UDD object classes
*
*/
public class UDDBeanClass implements ClassFileConstants, OpCode
{
    /** Base value for type constants */
    private static final int BASIC_TYPE = -1;

    /* Define a single class loader that is used by UDDBeanClass
       to load new classes from memory */
    private static SimpleClassLoader sUDDBeanClassLoader;

    /**
     * Runs once when this class initializes, so the loader exists and is registered before any
     * generator or table method can define a class; every wrapper and bean info class produced
     * here goes through this one loader.
     */
    static 
    {
        // The loader is created with a fixed name and a null second argument, and is held in a
        // static field for the life of the class.
        sUDDBeanClassLoader = SimpleClassLoader.createLoader("UDDBeanClassLoader", null);
        OpaqueJavaInterface.registerClassLoader(sUDDBeanClassLoader);
    }

    /** Table that maps a UDD class name to a Java wrapper class */
    private static Hashtable sNameToClassTable = new Hashtable();

    /** Table that maps a UDD class name to an Integer.  Each Integer stores
        the current available number that can be used to name a new Java
        wrapper class and its BeanInfo */
    private static Hashtable sNameToNumberTable = new Hashtable();

    /** Table that maps a UDD class name to a Java wrapper class BeanInfo class */
    private static Hashtable sNameToBeanInfoClassTable = new Hashtable();

    /** Table that maps a Java wrapper class to a Java Hashtable object that maps
        each UDD class property name to its property info */
    private static Hashtable sClassToPropertyMapTable = new Hashtable();

    /** Create Java class from the class file byte array */
    private static Class createClassFromBytes(String name, byte[] classByteArray) throws ClassNotFoundException 
    {
        // The class is defined under the dotted binary name and then looked up by the name passed
        // in. Every caller in this file already replaces slashes with dots before calling, so both
        // steps use the same name. A failure propagates to createUDDBeanClass, which catches it.
        sUDDBeanClassLoader.defineClassFromBytes(name.replace('/', '.'), classByteArray);
        return sUDDBeanClassLoader.loadClass(name);
    }

    /** Provides the mapping from a UDD class property name to a long property number.  This map
        is kept on a class by class basis rather than a central location. */
    private static Hashtable createUDDBeanPropertyMap(UDDPropertyDescription[] properties)
        {
        // Maps each property name to its property-info number boxed as a Long, the same number the
        // generated accessors push with ldc2_w. An empty description array yields an empty table.
        Hashtable propertyMap = new Hashtable();

        // Add properties to the hashtable
        for(int ii=0; ii<properties.length; ii++)
            {
            // Null slots are skipped. If two descriptions share a name, the later one replaces the
            // earlier value, because put overwrites.
            if(properties[ii] != null)
                propertyMap.put(properties[ii].getName(), new Long(properties[ii].getPropInfo()));
            }

        return propertyMap;
        }

    /** 
        Create a ClassFileEditor Object Storing the Java Bean Wrapper Class
        @param  className       The java-rebased version of the UDD object class name (. rather than _ )
        @param  properties      Property descriptions
        @param  methods         Method descriptions
        @param  interfaces      Names of interfaces that the Java wrapper class must implement (. not _ )
     */
    public static ClassFileEditor getClassFile(String className, UDDPropertyDescription[] properties, UDDMethodDescription[] methods, String[] interfaces)
        {
        // The editor collects the constant pool, fields and methods. Everything below adds entries
        // to it, and the caller turns it into bytes with writeBuffer. Nothing is cached here, so
        // two calls with the same name and counter build two classes with the same name.
        ClassFileEditor classEdit = new ClassFileEditor();

        /** Create a new class-name*/
        String newClassName = className.replace('.', '_') + "BeanAdapter" + getUDDBeanClassNum(className);

        /** Convert the interface names to their internal form */
        String[] fullInterfaces = new String[interfaces.length];
        // Interface names arrive with dots and are stored in internal slash form, e.g.
        // java.io.Serializable becomes java/io/Serializable. An empty array declares no
        // interfaces.
        for(int ii=0; ii<interfaces.length; ii++)
            fullInterfaces[ii] = interfaces[ii].replace('.', '/');

        /** Add class declaration (public, super) */
        classEdit.setClassDeclaration(newClassName, "com/mathworks/jmi/bean/UDDObject", fullInterfaces, ACC_PUBLIC | ACC_SUPER);

        /** Add the class and super-class as package constants */
        classEdit.addClassRef(newClassName);
        // superClass is the constant-pool index of UDDObject. Every method reference below is made
        // against it, so the generated code calls methods that UDDObject declares or inherits.
        int superClass = classEdit.addClassRef("com/mathworks/jmi/bean/UDDObject");

        /** Add the full UDD class name as a public static final string (constant) */
        classEdit.addField("sUDDClassName", "Ljava/lang/String;", ACC_PUBLIC | ACC_STATIC | ACC_FINAL, classEdit.addConstant(className));

        /** Add references to the constructor and all set/get methods of the super class */
        int sUDDObjectConstructor = classEdit.addMethodRef(superClass, "<init>", "(J)V");
        // There is one set_value overload per storage kind. Each takes the long property info
        // first and then the value, matching the setter code that pushes this, the long constant
        // and then argument slot 1.
        int sUDDObjectSetBoolean  = classEdit.addMethodRef(superClass, "set_value", "(JZ)V");
        int sUDDObjectSetByte     = classEdit.addMethodRef(superClass, "set_value", "(JB)V");
        int sUDDObjectSetChar     = classEdit.addMethodRef(superClass, "set_value", "(JC)V");
        int sUDDObjectSetShort    = classEdit.addMethodRef(superClass, "set_value", "(JS)V");
        int sUDDObjectSetInt      = classEdit.addMethodRef(superClass, "set_value", "(JI)V");
        int sUDDObjectSetLong     = classEdit.addMethodRef(superClass, "set_value", "(JJ)V");
        int sUDDObjectSetDouble   = classEdit.addMethodRef(superClass, "set_value", "(JD)V");
        int sUDDObjectSetFloat    = classEdit.addMethodRef(superClass, "set_value", "(JF)V");
        int sUDDObjectSetObject   = classEdit.addMethodRef(superClass, "set_value", "(JLjava/lang/Object;)V");

        // Getters use a distinct name per type rather than overloads. Each takes only the long
        // property info and returns the matching primitive or Object.
        int sUDDObjectGetBoolean  = classEdit.addMethodRef(superClass, "get_boolean_value", "(J)Z");
        int sUDDObjectGetByte     = classEdit.addMethodRef(superClass, "get_byte_value", "(J)B");
        int sUDDObjectGetChar     = classEdit.addMethodRef(superClass, "get_char_value", "(J)C");
        int sUDDObjectGetShort    = classEdit.addMethodRef(superClass, "get_short_value", "(J)S");
        int sUDDObjectGetInt      = classEdit.addMethodRef(superClass, "get_int_value", "(J)I");
        int sUDDObjectGetLong     = classEdit.addMethodRef(superClass, "get_long_value", "(J)J");
        int sUDDObjectGetDouble   = classEdit.addMethodRef(superClass, "get_double_value", "(J)D");
        int sUDDObjectGetFloat    = classEdit.addMethodRef(superClass, "get_float_value", "(J)F");
        int sUDDObjectGetObject   = classEdit.addMethodRef(superClass, "get_Object_value", "(J)Ljava/lang/Object;");
  
        // invokeMethod takes the long method info, the long signature constant and the boxed
        // argument array, and returns an Object that the generated method bodies cast or unbox.
        int sUDDObjectInvoke      = classEdit.addMethodRef(superClass, "invokeMethod", "(JJ[Ljava/lang/Object;)Ljava/lang/Object;");

        /** Add constructor */
        byte[] methodCode = new byte[100];
        // methodCode is a scratch buffer reused for every accessor below. 100 bytes is enough
        // because the longest accessor, the Object getter, is 11 bytes. curNumBytes is both the
        // write position and, once a method is emitted, the length to copy out.
        int curNumBytes = 0;

        // The constructor passes its handle to UDDObject(long). this sits in slot 0 and the long
        // argument fills slots 1 and 2, which is why lload_1 loads it.
        methodCode[curNumBytes++] = aload_0;
        methodCode[curNumBytes++] = lload_1;
        methodCode[curNumBytes++] = invokespecial;
        // Constant-pool indices are written as two-byte big-endian operands, high byte first. For
        // index 300 (0x012C) this writes 0x01 and then 0x2C; the same pattern is used for every
        // index operand in this file.
        methodCode[curNumBytes++] = (byte) ((sUDDObjectConstructor&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (sUDDObjectConstructor&0xff);
        methodCode[curNumBytes++] = return_op;
        
        /** Add the constructor */
        byte[] methodCodeFinal = new byte[curNumBytes];
        // The copy trims the scratch buffer to exactly the emitted bytes, six for this
        // constructor, so addMethod receives a code array of the right length.
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("<init>", "(J)V", ACC_PUBLIC, methodCodeFinal, null);
        
        /** Create hashtable of method descriptions */
        Hashtable curMethodTable = new Hashtable();
        // Methods are indexed by name so the property loop can skip an accessor that a supplied
        // method already provides. With duplicate names only the last one is kept in this table,
        // although the method loop below still emits every entry.
        for(int ii=0; ii<methods.length; ii++)
            if(methods[ii] != null)
                curMethodTable.put(methods[ii].getName(), methods[ii]);

        // Each non-null property gets getX, setX or both, where X is the property name exactly as
        // given. For example, Length yields getLength and setLength.
        for(int ii=0; ii<properties.length; ii++)
            {
            if(properties[ii] == null) continue;
            // A property that is neither readable nor writable gets no accessors and adds no
            // constants to the pool.
            if(!properties[ii].isReadable() && !properties[ii].isWriteable()) continue;

            /** Store type info */
            TypeInfo curTypeInfo = TypeInfo.getTypeInfoFromName(properties[ii].getType());

            /** Create full method signatures */
            String getMethodSig = "()" + curTypeInfo.typeName;
            // The getter takes no arguments and returns the property's type descriptor. The setter
            // takes one value of that type and returns void, the getX/setX pairing that bean
            // introspection reads as one property.
            String setMethodSig = "("  + curTypeInfo.typeName + ")V";
          
            /** Create property set/get method names */
            String getPropName = "get" + properties[ii].getName();
            String setPropName = "set" + properties[ii].getName();

            /** If the property if an object type then need to reference the appropriate class */
            int propertyClassNum = -1;
            // Only object-typed properties need a class reference, which the getter's checkcast
            // uses. For primitives, propertyClassNum stays -1 and is never written into code.
            if(curTypeInfo.storageClass == ClassFileEditor.TYPE_OBJECT) 
                propertyClassNum = classEdit.addClassRef(curTypeInfo.className);

            // The property info becomes a pool constant loaded with ldc2_w, which pushes a long.
            // The getter and setter of this property share the same index.
            int propInfo = classEdit.addConstant(properties[ii].getPropInfo());

            /** If methods with the same name are 
                passed in then use those instead */
            if(properties[ii].isReadable() && curMethodTable.get(getPropName) == null)
                {
                /** Add get object property */
                curNumBytes = 0;
                // The getter pushes this and the long property info, calls the typed get_*_value
                // on UDDObject and returns the result. For an int property this is 8 bytes:
                // aload_0, ldc2_w hi lo, invokevirtual hi lo, ireturn.
                methodCode[curNumBytes++] = aload_0;
                methodCode[curNumBytes++] = ldc2_w;
                methodCode[curNumBytes++] =  (byte) ((propInfo&0xff00)>>>8);
                methodCode[curNumBytes++] =  (byte) (propInfo&0xff);

                /** Add get object code */
                methodCode[curNumBytes++] = invokevirtual;

                // boolean, byte, char, short and int results all come back as JVM int values, so
                // they share ireturn. long, double and float use their own return opcodes.
                switch(curTypeInfo.storageClass)
                    {
                  case ClassFileEditor.TYPE_BOOLEAN:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetBoolean&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetBoolean&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                  case ClassFileEditor.TYPE_BYTE:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetByte&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetByte&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                  case ClassFileEditor.TYPE_CHAR:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetChar&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetChar&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                 case ClassFileEditor.TYPE_SHORT:
                        methodCode[curNumBytes++] = (byte)  ((sUDDObjectGetShort&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sUDDObjectGetShort&0xff);
                        methodCode[curNumBytes++] = ireturn;
                        break;
                  case ClassFileEditor.TYPE_INT:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetInt&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetInt&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                  case ClassFileEditor.TYPE_LONG:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetLong&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetLong&0xff);
                    methodCode[curNumBytes++] = lreturn;
                    break;
                  case ClassFileEditor.TYPE_DOUBLE:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetDouble&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetDouble&0xff);
                    methodCode[curNumBytes++] = dreturn;
                    break;
                  case ClassFileEditor.TYPE_FLOAT:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetFloat&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetFloat&0xff);
                    methodCode[curNumBytes++] = freturn;
                    break;
                  // get_Object_value is declared to return Object, so checkcast to the property's
                  // class comes before areturn. This makes the returned reference match the
                  // getter's declared type; a value of another class fails the cast with
                  // ClassCastException at run time.
                  case ClassFileEditor.TYPE_OBJECT:
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectGetObject&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectGetObject&0xff);

                    /** Cast the object value */
                    methodCode[curNumBytes++] = checkcast;
                    // propertyClassNum was set above only for object-typed properties, which is
                    // exactly this case.
                    methodCode[curNumBytes++] = (byte) ((propertyClassNum&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (propertyClassNum&0xff);
                    methodCode[curNumBytes++] = areturn;
                    break;
                    } 
            
                /** Add the get method */
                methodCodeFinal = new byte[curNumBytes];
                System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
                classEdit.addMethod(getPropName, getMethodSig, ACC_PUBLIC, methodCodeFinal, null);
                }

            /** Add set object property */
            if(properties[ii].isWriteable() && curMethodTable.get(setPropName) == null)
                {
                // The setter pushes this and the long property info, loads its single argument
                // from slot 1, calls the matching set_value overload and returns. Slot 1 is the
                // first parameter because slot 0 holds this.
                curNumBytes = 0;
                methodCode[curNumBytes++] = aload_0;
                methodCode[curNumBytes++] = ldc2_w;
                methodCode[curNumBytes++] =  (byte) ((propInfo&0xff00)>>>8);
                methodCode[curNumBytes++] =  (byte) (propInfo&0xff);

                // boolean, byte, char and short values live in int slots, so iload_1 loads them.
                // long and double fill slots 1 and 2 but are still loaded by index 1.
                switch(curTypeInfo.storageClass)
                    {
                  case ClassFileEditor.TYPE_BOOLEAN:
                    methodCode[curNumBytes++] = iload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetBoolean &0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetBoolean&0xff);
                    break;
                  case ClassFileEditor.TYPE_BYTE:
                    methodCode[curNumBytes++] = iload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetByte&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetByte&0xff);
                    break;
                  case ClassFileEditor.TYPE_CHAR:
                    methodCode[curNumBytes++] = iload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetChar&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetChar&0xff);
                    break;
                  case ClassFileEditor.TYPE_SHORT:
                    methodCode[curNumBytes++] = iload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetShort&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetShort&0xff);
                    break;
                  case ClassFileEditor.TYPE_INT:
                    methodCode[curNumBytes++] = iload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetInt&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetInt&0xff);
                    break;
                  case ClassFileEditor.TYPE_LONG:
                    methodCode[curNumBytes++] = lload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetLong&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetLong&0xff);
                    break;
                  case ClassFileEditor.TYPE_DOUBLE:
                    methodCode[curNumBytes++] = dload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetDouble&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetDouble&0xff);
                    break;
                  case ClassFileEditor.TYPE_FLOAT:
                    methodCode[curNumBytes++] = fload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetFloat&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetFloat&0xff);
                    break;
                  // A reference argument goes to the Object overload unchanged; no cast is needed,
                  // since any reference is an Object.
                  case ClassFileEditor.TYPE_OBJECT:
                    methodCode[curNumBytes++] = aload_1;
                    methodCode[curNumBytes++] = invokevirtual;
                    methodCode[curNumBytes++] = (byte) ((sUDDObjectSetObject&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (sUDDObjectSetObject&0xff);
                    break;
                    } 
            
                /** Add the set method */
                methodCode[curNumBytes++] = return_op;
                methodCodeFinal = new byte[curNumBytes];
                System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
                // The setter is added only when the property is writable and no supplied method is
                // named setX.
                classEdit.addMethod(setPropName, setMethodSig, ACC_PUBLIC, methodCodeFinal, null);
                }
            }

        /* IMPLEMENT METHODS -------------------------------------------------------------------- */

        for(int ii=0; ii<methods.length; ii++)
            {
            // Each non-null method description becomes a public method. Its body boxes every
            // argument into an Object[], calls invokeMethod, then unboxes or casts the result to
            // the declared return type.
            if(methods[ii] == null) continue;

            /** Create the full method signature */
            String fullMethodSig = "(";
            // argInfo keeps each argument's type so the later loops can pick slot widths and
            // boxing classes. With zero arguments the descriptor starts with an empty parameter
            // list.
            TypeInfo[] argInfo = new TypeInfo[methods[ii].getNumberOfArguments()];

            TypeInfo returnInfo = null;

            for(int jj=0; jj<argInfo.length; jj++)
                {
                argInfo[jj] = TypeInfo.getTypeInfoFromName(methods[ii].getType(jj));
                // Argument descriptors are concatenated in argument order, so the generated
                // method's parameter list matches the description's order.
                fullMethodSig += argInfo[jj].typeName;
                }

            // A null return type means void. Otherwise the return descriptor follows the closing
            // parenthesis, and returnInfo decides how the Object result is converted at the end of
            // the body.
            if(methods[ii].getReturnType() == null) fullMethodSig += ")V";
            else
                {
                returnInfo = TypeInfo.getTypeInfoFromName(methods[ii].getReturnType());
                fullMethodSig += ")" + returnInfo.typeName;
                }

            /** If the method returns an object type then need to reference the appropriate class */
            int returnClassNum = -1;
            // As for properties, a class reference is made only for an object return type;
            // otherwise returnClassNum stays -1 and is unused.
            if(returnInfo != null && returnInfo.storageClass == ClassFileEditor.TYPE_OBJECT) 
                returnClassNum = classEdit.addClassRef(returnInfo.className);

            /** Reference the Object class */
            int objectClass = classEdit.addClassRef("java/lang/Object");

            /** Add the method info and the method signature as constants */
            int methodInfo = classEdit.addConstant(methods[ii].getMethodInfo());
            // Both constants are later loaded with ldc2_w, so each is pushed as a long, matching
            // the two J parameters of invokeMethod.
            int methodSignature = classEdit.addConstant(methods[ii].getSignature());

            /** Add the method */
            methodCode = new byte[5000];
            // Each method gets a fresh 5000-byte buffer because its body grows with the argument
            // count. Each boxed primitive argument takes 14 bytes and each reference argument 7.
            curNumBytes = 0;

            /** Create an object array to store all arguments */
            methodCode[curNumBytes++] = bipush;
            // Precondition: bipush takes a signed byte, so the count here and each index jj below
            // are exact only up to 127 arguments.
            methodCode[curNumBytes++] = (byte) methods[ii].getNumberOfArguments();
            methodCode[curNumBytes++] = anewarray;
            methodCode[curNumBytes++] = (byte) ((objectClass&0xff00)>>>8);
            // The stack now holds a new Object array of that length, still empty.
            methodCode[curNumBytes++] = (byte) (objectClass&0xff);

            /** Save the object array as a local variable */
            int objectArrayVarIndex = 1;
            // The array goes in the first free local after the parameters. Start at 1 for this,
            // then add 2 for each long or double and 1 for anything else. For (int, double,
            // String) that is 1+1+2+1 = 5, so the array lives in slot 5.
            for(int jj=0; jj<methods[ii].getNumberOfArguments(); jj++)
                {
                /** Need two Java-local positions for doubles/longs */
                objectArrayVarIndex += (argInfo[jj].storageClass == ClassFileEditor.TYPE_DOUBLE || argInfo[jj].storageClass == ClassFileEditor.TYPE_LONG) ? 2 : 1;
                }

            // astore takes a one-byte slot index, so the parameters together must use at most 255
            // slots for this index to be exact.
            methodCode[curNumBytes++] = astore;
            methodCode[curNumBytes++] = (byte) objectArrayVarIndex;

            // curLocalVariableIndex walks the parameter slots in step with jj, advancing by the
            // same widths as the sum above. In the (int, double, String) example it reads slots 1,
            // 2 and 4.
            int curLocalVariableIndex = 1;

            /** Construct the object */ 
            for(int jj=0; jj<methods[ii].getNumberOfArguments(); jj++)
                {
                // Each primitive case pushes the array, the index and a new wrapper, duplicates
                // the wrapper, loads the argument and calls the wrapper's constructor. The dup
                // leaves one wrapper reference on the stack after invokespecial consumes the
                // other, and aastore stores it into Object[jj].
                switch(argInfo[jj].storageClass)
                    {
                    case ClassFileEditor.TYPE_BOOLEAN:
                        int booleanClass = classEdit.addClassRef("java/lang/Boolean");
                        int sBooleanConstructor = classEdit.addMethodRef(booleanClass, "<init>", "(Z)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((booleanClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (booleanClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        // iload reads the argument as the int the JVM keeps for boolean, byte,
                        // char, short and int, and passes it to a constructor declared for the
                        // exact primitive kind.
                        methodCode[curNumBytes++] = iload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sBooleanConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sBooleanConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_BYTE:
                        int byteClass = classEdit.addClassRef("java/lang/Byte");
                        int sByteConstructor = classEdit.addMethodRef(byteClass, "<init>", "(B)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((byteClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (byteClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = iload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sByteConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sByteConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_CHAR:
                        int charClass = classEdit.addClassRef("java/lang/Character");
                        int sCharConstructor = classEdit.addMethodRef(charClass, "<init>", "(C)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((charClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (charClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = iload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sCharConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sCharConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_SHORT:
                        int shortClass = classEdit.addClassRef("java/lang/Short");
                        int sShortConstructor = classEdit.addMethodRef(shortClass, "<init>", "(S)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((shortClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (shortClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = iload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sShortConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sShortConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_INT:
                        int intClass = classEdit.addClassRef("java/lang/Integer");
                        int sIntegerConstructor = classEdit.addMethodRef(intClass, "<init>", "(I)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((intClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (intClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = iload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sIntegerConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sIntegerConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_LONG:
                        int longClass = classEdit.addClassRef("java/lang/Long");
                        int sLongConstructor = classEdit.addMethodRef(longClass, "<init>", "(J)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((longClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (longClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        // lload reads both slots of the long, so the slot index then advances by
                        // 2; the double case below does the same with dload.
                        methodCode[curNumBytes++] = lload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sLongConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sLongConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex += 2;
                        break;
                   case ClassFileEditor.TYPE_DOUBLE:
                        int doubleClass = classEdit.addClassRef("java/lang/Double");
                        int sDoubleConstructor = classEdit.addMethodRef(doubleClass, "<init>", "(D)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((doubleClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (doubleClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = dload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sDoubleConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sDoubleConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex += 2;
                        break;
                    case ClassFileEditor.TYPE_FLOAT:
                        int floatClass = classEdit.addClassRef("java/lang/Float");
                        int sFloatConstructor = classEdit.addMethodRef(floatClass, "<init>", "(F)V");
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = new_op;
                        methodCode[curNumBytes++] = (byte) ((floatClass&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (floatClass&0xff);

                        methodCode[curNumBytes++] = dup;
                        methodCode[curNumBytes++] = fload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = invokespecial;
                        methodCode[curNumBytes++] = (byte) ((sFloatConstructor&0xff00)>>>8);
                        methodCode[curNumBytes++] = (byte) (sFloatConstructor&0xff);
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    case ClassFileEditor.TYPE_OBJECT:
                        // Reference arguments need no boxing. The array, index and argument
                        // reference are pushed and stored directly, in 7 bytes instead of 14.
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) objectArrayVarIndex;
                        methodCode[curNumBytes++] = bipush;
                        methodCode[curNumBytes++] = (byte) jj;
                        methodCode[curNumBytes++] = aload;
                        methodCode[curNumBytes++] = (byte) curLocalVariableIndex;
                        methodCode[curNumBytes++] = aastore;
                        curLocalVariableIndex++;
                        break;
                    }
                }

            /** Push the method info */
            methodCode[curNumBytes++] = aload_0;
            methodCode[curNumBytes++] = ldc2_w;
            methodCode[curNumBytes++] =  (byte) ((methodInfo&0xff00)>>>8);
            methodCode[curNumBytes++] =  (byte) (methodInfo&0xff);

            /** Push the method signature */
            methodCode[curNumBytes++] = ldc2_w;
            methodCode[curNumBytes++] =  (byte) ((methodSignature&0xff00)>>>8);
            methodCode[curNumBytes++] =  (byte) (methodSignature&0xff);

            /** Add the object array as an argument */
            methodCode[curNumBytes++] = aload;
            // The array is reloaded from the slot chosen above; no other local is written after
            // the parameters.
            methodCode[curNumBytes++] = (byte) objectArrayVarIndex;

            /** Call invokeMethod */
            methodCode[curNumBytes++] = invokevirtual;
            methodCode[curNumBytes++] = (byte) ((sUDDObjectInvoke&0xff00)>>>8);
            methodCode[curNumBytes++] = (byte) (sUDDObjectInvoke&0xff);

            /** Cast return object value and return the result of any primitive types */
            if(returnInfo != null)
                {
                // Primitive results come back boxed. The Object is cast to the wrapper class and
                // unboxed with its xxxValue method, e.g. an int result becomes checkcast Integer,
                // invokevirtual intValue, ireturn. A wrapper of another class fails the cast with
                // ClassCastException, and a null result passes checkcast but makes the unboxing
                // call throw NullPointerException.
                switch(returnInfo.storageClass)
                    {
                 case ClassFileEditor.TYPE_BOOLEAN:
                    int booleanClass = classEdit.addClassRef("java/lang/Boolean");
                    int booleanValue = classEdit.addMethodRef(booleanClass, "booleanValue", "()Z");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((booleanClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (booleanClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the boolean */
                    methodCode[curNumBytes++] = (byte) ((booleanValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (booleanValue&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                 case ClassFileEditor.TYPE_BYTE:
                    int byteClass = classEdit.addClassRef("java/lang/Byte");
                    int byteValue = classEdit.addMethodRef(byteClass, "byteValue", "()B");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((byteClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (byteClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the byte */
                    methodCode[curNumBytes++] = (byte) ((byteValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (byteValue&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                 case ClassFileEditor.TYPE_CHAR:
                    int charClass = classEdit.addClassRef("java/lang/Character");
                    int charValue = classEdit.addMethodRef(charClass, "charValue", "()C");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((charClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (charClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the char */
                    methodCode[curNumBytes++] = (byte) ((charValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (charValue&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                case ClassFileEditor.TYPE_SHORT:
                    int shortClass = classEdit.addClassRef("java/lang/Short");
                    int shortValue = classEdit.addMethodRef(shortClass, "shortValue", "()S");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((shortClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (shortClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the short */
                    methodCode[curNumBytes++] = (byte) ((shortValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (shortValue&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                case ClassFileEditor.TYPE_INT:
                    int integerClass = classEdit.addClassRef("java/lang/Integer");
                    int integerValue = classEdit.addMethodRef(integerClass, "intValue", "()I");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((integerClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (integerClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the integer */
                    methodCode[curNumBytes++] = (byte) ((integerValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (integerValue&0xff);
                    methodCode[curNumBytes++] = ireturn;
                    break;
                 case ClassFileEditor.TYPE_LONG:
                    int longClass = classEdit.addClassRef("java/lang/Long");
                    int longValue = classEdit.addMethodRef(longClass, "longValue", "()J");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((longClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (longClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the long */
                    methodCode[curNumBytes++] = (byte) ((longValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (longValue&0xff);
                    methodCode[curNumBytes++] = lreturn;
                    break;
                 case ClassFileEditor.TYPE_DOUBLE:
                    int doubleClass = classEdit.addClassRef("java/lang/Double");
                    int doubleValue = classEdit.addMethodRef(doubleClass, "doubleValue", "()D");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((doubleClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (doubleClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the Double */
                    methodCode[curNumBytes++] = (byte) ((doubleValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (doubleValue&0xff);
                    methodCode[curNumBytes++] = dreturn;
                    break;
                case ClassFileEditor.TYPE_FLOAT:
                    int floatClass = classEdit.addClassRef("java/lang/Float");
                    int floatValue = classEdit.addMethodRef(floatClass, "floatValue", "()F");

                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((floatClass&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (floatClass&0xff);


                    methodCode[curNumBytes++] = invokevirtual;

                    /** Get the value from the number */
                    methodCode[curNumBytes++] = (byte) ((floatValue&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (floatValue&0xff);
                    methodCode[curNumBytes++] = freturn;
                    break;
               // An object result is only cast to the declared return class, so a null result is
               // returned as null.
               case ClassFileEditor.TYPE_OBJECT:
                    methodCode[curNumBytes++] = checkcast;

                    /** Cast the object value */
                    methodCode[curNumBytes++] = (byte) ((returnClassNum&0xff00)>>>8);
                    methodCode[curNumBytes++] = (byte) (returnClassNum&0xff);
                    methodCode[curNumBytes++] = areturn;
                    break;
                }
                }
            else
                {
                /** Otherwise need to add a void return */
                methodCode[curNumBytes++] = return_op;
                }

            // The body is trimmed to its exact length, as for the accessors.
            methodCodeFinal = new byte[curNumBytes];
            System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
            // objectArrayVarIndex+1 is one more than the array's slot, so it counts every local
            // the body touches: this, all parameter slots and the array. In the (int, double,
            // String) example that is 6.
            classEdit.addMethod(methods[ii].getName(), fullMethodSig, ACC_PUBLIC, methodCodeFinal,
                                null, objectArrayVarIndex+1, 10);
            }

        // The editor is returned unwritten. createUDDBeanClass writes it and defines it under a
        // name it computes again, which matches only while the counter for this UDD name is
        // unchanged between the two.
        return classEdit;
        }

    /** 
        Create a ClassFileEditor Object Storing the Java Bean Wrapper Class's BeanInfo
        @param theBeanClass     The Java bean wrapper class (previously generated with getClassFile)
     */
    public static ClassFileEditor getBeanInfoClassFile(Class theBeanClass)
        {
        // The bean info class is built from the already defined wrapper class, whose name it
        // extends.
        ClassFileEditor classEdit = new ClassFileEditor();

        /** Create the name of the Bean Info class */
        String beanInfoClassName = theBeanClass.getName() + "BeanInfo";

        /** Create the class (public, super) */
        classEdit.setClassDeclaration(beanInfoClassName, "java/beans/SimpleBeanInfo", new String[0], ACC_PUBLIC | ACC_SUPER);

        /** Add the class ref and super-class as package constants */
        int thisClass = classEdit.addClassRef(beanInfoClassName);
        // The class extends SimpleBeanInfo, so any BeanInfo method not generated here keeps
        // SimpleBeanInfo's default. Only getBeanDescriptor, getPropertyDescriptors,
        // getEventSetDescriptors and getIcon are overridden, and its name is the wrapper's name
        // plus BeanInfo, e.g. figBeanAdapter0BeanInfo.
        int superClass = classEdit.addClassRef("java/beans/SimpleBeanInfo");
        // The four references below target instance methods of UDDBeanInfoUtil, so the generated
        // class needs an instance, supplied at run time through its static field.
        int beanInfoUtilClass = classEdit.addClassRef("com/mathworks/jmi/bean/UDDBeanInfoUtil");

        /** Add the constructor of the superclass */
        int superClassInit = classEdit.addMethodRef(superClass, "<init>", "()V");

        /** Add the UDDBeanInfoUtil methods for getting the BeanDescription, etc. objects */
        int getBeanDescriptionMethod = classEdit.addMethodRef(beanInfoUtilClass, "getBeanDescriptor", "()Ljava/beans/BeanDescriptor;");
        int getPropertyDescriptorsMethod = classEdit.addMethodRef(beanInfoUtilClass, "getPropertyDescriptors", "()[Ljava/beans/PropertyDescriptor;");
        int getEventSetDescriptorsMethod = classEdit.addMethodRef(beanInfoUtilClass, "getEventSetDescriptors", "()[Ljava/beans/EventSetDescriptor;");
        int getIconMethod = classEdit.addMethodRef(beanInfoUtilClass, "getIcon", "(I)Ljava/awt/Image;");
 
        /** Add constructor */
        byte[] methodCode = new byte[100];
        int curNumBytes = 0;

        // The constructor only calls SimpleBeanInfo's no-argument constructor. All state lives in
        // the static field, so every instance shares the same UDDBeanInfoUtil.
        methodCode[curNumBytes++] = aload_0;
        methodCode[curNumBytes++] = invokespecial;
        methodCode[curNumBytes++] = (byte) ((superClassInit&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (superClassInit&0xff);
        methodCode[curNumBytes++] = return_op;
        
        /** Add the constructor */
        byte[] methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("<init>", "()V", ACC_PUBLIC, methodCodeFinal, null);
        
        /** Create static variable for storing a UDDBeanInfoUtil object */
        classEdit.addField("sBeanInfoUtil", "Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;", ACC_PRIVATE+ACC_STATIC, -1);
        // The field gets no constant, so as a static reference it starts out null. It is set only
        // by setBeanInfoUtil, and the reference made here is used by every accessor below.
        int sBeanInfoUtil = classEdit.addFieldRef(thisClass, "sBeanInfoUtil", "Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;");

        /** Add the setBeanInfoUtil field access method */
        curNumBytes = 0;
        // setBeanInfoUtil is static, so slot 0 holds its UDDBeanInfoUtil argument, not this.
        // putstatic stores it into the field, replacing any earlier value for all instances.
        methodCode[curNumBytes++] = aload_0;
        methodCode[curNumBytes++] = putstatic;
        methodCode[curNumBytes++] =  (byte) ((sBeanInfoUtil&0xff00)>>>8);
        methodCode[curNumBytes++] =  (byte) (sBeanInfoUtil&0xff);

        methodCode[curNumBytes++] = return_op;
        methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("setBeanInfoUtil", "(Lcom/mathworks/jmi/bean/UDDBeanInfoUtil;)V", ACC_PUBLIC+ACC_STATIC, methodCodeFinal, null);
        
        /** Add method to return result of getBeanDescriptor */
        curNumBytes = 0;
        // Each forwarding method reads the static field and calls the same-named UDDBeanInfoUtil
        // method on it. If setBeanInfoUtil has not run, the field is null and the call throws
        // NullPointerException, so the field must be set before the bean info is queried.
        methodCode[curNumBytes++] = getstatic;
        methodCode[curNumBytes++] = (byte) ((sBeanInfoUtil&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (sBeanInfoUtil&0xff);
 
        methodCode[curNumBytes++] = invokevirtual;
        methodCode[curNumBytes++] = (byte) ((getBeanDescriptionMethod&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (getBeanDescriptionMethod&0xff);

        methodCode[curNumBytes++] = areturn;
        methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("getBeanDescriptor", "()Ljava/beans/BeanDescriptor;", ACC_PUBLIC, methodCodeFinal, null);
        
        /** Add method to return result of getPropertyDescriptors */
        curNumBytes = 0;
        methodCode[curNumBytes++] = getstatic;
        methodCode[curNumBytes++] = (byte) ((sBeanInfoUtil&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (sBeanInfoUtil&0xff);
 
        methodCode[curNumBytes++] = invokevirtual;
        methodCode[curNumBytes++] = (byte) ((getPropertyDescriptorsMethod&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (getPropertyDescriptorsMethod&0xff);

        methodCode[curNumBytes++] = areturn;
        methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("getPropertyDescriptors", "()[Ljava/beans/PropertyDescriptor;", ACC_PUBLIC, methodCodeFinal, null);
        
        /** Add method to return result of getEventSetDescriptors */
        curNumBytes = 0;
        // Event set descriptors follow the same getstatic, invokevirtual, areturn pattern, six
        // opcodes and operands totalling 7 bytes.
        methodCode[curNumBytes++] = getstatic;
        methodCode[curNumBytes++] = (byte) ((sBeanInfoUtil&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (sBeanInfoUtil&0xff);
 
        methodCode[curNumBytes++] = invokevirtual;
        methodCode[curNumBytes++] = (byte) ((getEventSetDescriptorsMethod&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (getEventSetDescriptorsMethod&0xff);

        methodCode[curNumBytes++] = areturn;
        methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("getEventSetDescriptors", "()[Ljava/beans/EventSetDescriptor;", ACC_PUBLIC, methodCodeFinal, null);
        
        /** Add method to return result of getIcon */
        curNumBytes = 0;
        methodCode[curNumBytes++] = getstatic;
        methodCode[curNumBytes++] = (byte) ((sBeanInfoUtil&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (sBeanInfoUtil&0xff);

        // getIcon is an instance method, so slot 1 holds its int icon-kind argument, which is
        // forwarded unchanged to UDDBeanInfoUtil.getIcon.
        methodCode[curNumBytes++] = iload_1;
        methodCode[curNumBytes++] = invokevirtual;
        methodCode[curNumBytes++] = (byte) ((getIconMethod&0xff00)>>>8);
        methodCode[curNumBytes++] = (byte) (getIconMethod&0xff);

        methodCode[curNumBytes++] = areturn;
        methodCodeFinal = new byte[curNumBytes];
        System.arraycopy(methodCode, 0, methodCodeFinal, 0, curNumBytes);
        classEdit.addMethod("getIcon", "(I)Ljava/awt/Image;", ACC_PUBLIC, methodCodeFinal, null);
        
        // As with getClassFile, the editor is returned unwritten for the caller to turn into bytes
        // and define.
        return classEdit;
        }

    /**
        Create a Java class for an existing UDD class
        @param  className       The name of the UDD class
        @param  properties      Property descriptions
        @param  methods         Method descriptions
        @param  interfaces      Names of interfaces that the Java wrapper class must implement
        @param  printErrors     Whether or not to print errors to standard error.
    */
    public static Class createUDDBeanClass(String className, UDDPropertyDescription[] properties, UDDMethodDescription[] methods, String[] interfaces, boolean printErrors)
        {
        /** Return existing class, if there is one */
        Class beanWrapperClass = getUDDBeanClass(className);

        /** Generate a new class, if not */
        if(beanWrapperClass == null) 
            {
            /** Get ClassFileEditor object */
            ClassFileEditor classEdit = getClassFile(className, properties, methods, interfaces);

            /** Create a new class-name*/
            String newClassName = className.replace('.', '_') + "BeanAdapter" + getUDDBeanClassNum(className);

            /** Create the class */
            try
                {
                /** Write class file as byte array */
                byte[] classFileByteHandle = classEdit.writeBuffer();

                /** Convert byte array to a Java class */
                beanWrapperClass = createClassFromBytes(newClassName.replace('/', '.'), classFileByteHandle);
                } 
            catch(Throwable e)
                {
                // Any failure while writing or defining the class, errors included, is caught
                // here. beanWrapperClass then stays null, nothing is cached and null is returned.
                // With printErrors, the stack trace and the editor's displayFile output are
                // produced.
                if(printErrors)
                    {
                    e.printStackTrace();
                    classEdit.displayFile();
                    }
                }

            /** If the bean wrapper class was successfully created then save
                a reference to the newly created class */
            if(beanWrapperClass != null)
                {
                // Caching happens only after the class is defined, so a later call with the same
                // name returns it directly without regenerating.
                sNameToClassTable.put(className, beanWrapperClass);

                /** Create and store the hash map holding information about
                    all the class's properties */
                Hashtable propertyMap = createUDDBeanPropertyMap(properties);
                // The property map is keyed by the Class object, so getPropertyMap can find it
                // from an instance's getClass(). It is built from the full description array,
                // including properties that got no accessors.
                sClassToPropertyMapTable.put(beanWrapperClass, propertyMap);

                /** Create a ClassFileEditor object storing the wrapper class's bean info */
                ClassFileEditor beanInfoClassEdit = getBeanInfoClassFile(beanWrapperClass);

                /** Create the class */
                Class beanInfoClass = null;
                // Bean info failures are caught separately. The wrapper stays cached and is still
                // returned, only without a bean info class or a UDDBeanInfoUtil.
                try
                    {
                    /** Write the class file as a byte array */
                    byte[] beanInfoByteArray = beanInfoClassEdit.writeBuffer();

                    /** Convert the byte array to a Java class */
                    beanInfoClass = createClassFromBytes((newClassName + "BeanInfo").replace('/', '.'), beanInfoByteArray);
                    } 
                catch(Throwable e)
                    {
                    if(printErrors)
                        {
                        e.printStackTrace();
                        beanInfoClassEdit.displayFile();
                        }
                    }

                /** If the beanInfoClass was successfully created then create a
                    UDDBeanInfoUtil instance and pass that object to the Java class */
                if(beanInfoClass != null)
                    {
                    // The bean info class is recorded by UDD name. Its UDDBeanInfoUtil is built
                    // from the same wrapper class, name and property descriptions used above.
                    sNameToBeanInfoClassTable.put(className, beanInfoClass);

                    /** Create a UDDBeanInfoUtill object containing BeanDescription, etc. types */
                    UDDBeanInfoUtil beanInfoUtil = new UDDBeanInfoUtil(beanWrapperClass, className, properties);

                    /** Pass the UDDBeanInfoUtil object to the beanInfoClass's static 
                        setBeanInfoUtil method */
                    try
                        {
                        // setBeanInfoUtil is looked up and invoked reflectively with a null
                        // receiver because it is static in a class that has no compile-time type
                        // here. This must run before the bean info is queried; any exception is
                        // dropped, leaving the field null.
                        Class[] methodArgs = new Class[] {Class.forName("com.mathworks.jmi.bean.UDDBeanInfoUtil")};
                        Object[] methodValues = new Object[] {beanInfoUtil};
                        beanInfoClass.getMethod("setBeanInfoUtil", methodArgs).invoke(null, methodValues);
                        } 
                    catch(Exception e) {}
                    }
                }
            }

        // The result is the cached class, the newly defined class, or null if defining the wrapper
        // failed.
        return beanWrapperClass;
        }

    /** Returns a UDDBeanWrapper class containing bean information for a UDD class

        @param className     The name of the UDD class
    */
    public static Class getUDDBeanClass(String className)
        {
        // Returns null when no class was created under this UDD name, or after removeUDDBeanClass
        // dropped it.
        return (Class) sNameToClassTable.get(className);
        }

    /** Returns a name number for a UDD bean class */
    public static Integer getUDDBeanClassNum(String className)
        {
        // The counter starts at 0 the first time a name is seen and is stored so repeated calls
        // agree. This method never increments it, so getClassFile and createUDDBeanClass compute
        // the same suffix; for example, fig gives figBeanAdapter0.
        Integer curNum = (Integer) sNameToNumberTable.get(className);
        if(curNum == null) 
            {
            curNum = new Integer(0);
            sNameToNumberTable.put(className, curNum);
            }
        return curNum;
        }

    /** Removes a Java bean wrapper class from the table */
    public static void removeUDDBeanClass(String className)
        {
        // Only the name-to-class entry is removed. The bean info class table and the property map
        // keyed by the old class keep their entries.
        sNameToClassTable.remove(className);
        Integer curNum = (Integer) sNameToNumberTable.get(className);
        // Advancing the counter gives the next generated class for this name a new suffix, e.g.
        // figBeanAdapter0 and then figBeanAdapter1, instead of a name already defined in the
        // shared loader. A name that was never numbered is left without a counter.
        if(curNum != null) sNameToNumberTable.put(className, new Integer(curNum.intValue()+1));
        }

    /** Provides the hash map containing properties and descriptions */
    public static Hashtable getPropertyMap(Class theClass)
        {
        // Returns null for any class that createUDDBeanClass did not define successfully.
        return (Hashtable) sClassToPropertyMapTable.get(theClass);
        }

    /** Returns a UDD wrapper object for a given UDD object, or null if no
        wrapper class exists or it cannot be instantiated
        @param   className  The name of the UDD class
        @param   handle     The UDD handle to wrap */
    public static UDDObject getUDDBeanWrapper(String className, long handle)
        {
        /** Assemble a wrapper */
        Class curClass = getUDDBeanClass(className);
        UDDObject newObject = null;

        if(curClass != null)
            {
            // The generated constructor takes a primitive long, so the lookup uses Long.TYPE
            // rather than Long.class, and reflection unboxes the Long argument.
            Class[] constructorType = new Class[1];
            constructorType[0] = java.lang.Long.TYPE;

            try
                {
                Constructor curConstructor = curClass.getConstructor(constructorType);
                Object[] args = new Object[1];
                args[0] = new Long(handle);
                // Any reflective failure, including an exception thrown inside the constructor, is
                // swallowed and null is returned.
                newObject = (UDDObject) curConstructor.newInstance(args);
                } 
            catch(Exception e) {}
            }

        return newObject;
        }

    /** Main test function for this class */
    public static void main(String args[])
        {
        // Twelve sample descriptions cover primitive, object and array types so the generator can
        // run end to end under the UDD name fig.
        int curPropNum = 0;
        UDDPropertyDescription[] properties = new UDDPropertyDescription[12];
        properties[curPropNum++] = new UDDPropertyDescription("Name", "java.lang.String[]", 1L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Length", "int", 2L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Position", "java.awt.Rectangle", 3L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Label", "java.lang.String", 4L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Visible", "boolean", 5L, false, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Count", "short", 6L, true, true, false, false, null);
        // The null slot exercises the checks that skip missing descriptions in the property loop
        // and in the property map.
        properties[curPropNum++] = null;
        properties[curPropNum++] = new UDDPropertyDescription("Value", "double", 7L, true, false, false, false, null);
        // Values reuses property info 7 from Value. The property map is keyed by name, so both
        // entries are kept, each mapping to 7.
        properties[curPropNum++] = new UDDPropertyDescription("Values", "double[]", 7L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Color", "java.awt.Color", 8L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Key", "char", 9L, true, true, false, false, null);
        properties[curPropNum++] = new UDDPropertyDescription("Size", "float", 10L, true, true, false, false, null);

        /* Create a class with the specified name/properties/methods */
        createUDDBeanClass("fig", properties, new UDDMethodDescription[0], new String[0], true);

        /** Get the wrapper's class */
        Class wrapperClass = ((Object) getUDDBeanWrapper("fig", 31415L)).getClass();

        // Introspection stops at UDDObject, so only members declared by the generated class are
        // considered. The returned BeanInfo and its class name are printed.
        try
            {
            /** Use the custom's UDD object interface since we do not
                know the underlying property types */
            BeanInfo beanInfo = Introspector.getBeanInfo(wrapperClass, Class.forName("com.mathworks.jmi.bean.UDDObject"));

            /** Output the name of the class */
            System.out.println(beanInfo + " " + beanInfo.getClass().getName());
            } 
        catch(Exception e)
            {
            // Introspection or class lookup failures are only printed, and main then ends
            // normally.
            e.printStackTrace();
            }
        }
    }
