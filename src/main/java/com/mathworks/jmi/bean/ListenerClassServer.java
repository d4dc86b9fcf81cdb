package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class ListenerClassServer implements ClassFileConstants {

    /**
     * All generated adapter classes are defined in this one loader. It is registered with
     * OpaqueJavaInterface so those classes can be resolved by name.
     */
    private static SimpleClassLoader sListenerClassLoader =
        SimpleClassLoader.createLoader("ListenerRunTimeClassLoader",  null);

    static {
        OpaqueJavaInterface.registerClassLoader(sListenerClassLoader);
    }

    /**
     * Cache from listener interface Class to its generated adapter Class.
     */
    private static Hashtable fInterfaceToClassTable;

    static {
        fInterfaceToClassTable = new Hashtable();
    }

    // take the array of bytes and create a class with it.
    private static Class createClassFromBytes(String name, byte[] buf) {

    // The bytes are defined first, then looked up by name. Any failure in the lookup gives null.
    sListenerClassLoader.defineClassFromBytes(name, buf);

    Class listenerClass = null;
    try {
        listenerClass = sListenerClassLoader.loadClass(name);
    } catch (Exception e) {
    }

    return listenerClass;
    }

    // Create a buffer containing code from a file, and
    // pass the buffer on to create a class
    public static Class createClassFromFile(String name) {

      // The whole file is read; a file that can't be read gives null.
      byte[] filebuf;
      try (FileInputStream in = new FileInputStream(name)) {
        filebuf = in.readAllBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    

        return createClassFromBytes(name, filebuf);
    }



    /**************************************************************
     * createListenerClass
     * Create an adapter class implementing a particular listener
     * interface; every interface method forwards to executeCallback
     * with its own method index.
     **************************************************************/
    private static Class createListenerClass(Class listener) {

    // class file editor used to build the adapter class
    ClassFileEditor cfe = new ClassFileEditor();
    
    // the class name is constructed from the listener interface's class name
    String listenerClassName = listener.getName();
    // Class-file form uses slashes. For example, java.awt.event.ActionListener gives binding
    // com/mathworks/MLEventAdapters/java/awt/event/ActionListenerLIAdapterClass.
    String cname = listenerClassName.replace('.', '/');
    
    // listener dependent class names
    String[] interfaces = new String[1];
    interfaces[0] = cname;
    String binding = "com/mathworks/MLEventAdapters/" + cname + "LIAdapterClass";
    
    // constant class names
    String adapterClassName = "com/mathworks/jmi/bean/BeanUDDListenerAdapter";
    String callbackName = "executeCallback";
    String initName = "<init>";
    String callbackDescriptor = "(Ljava/lang/Object;I)V";

    int adapterClassIndex;

    // allocate temporary variables used for classfile 
    // editing
    int callbackMethodRef;
    int initMethodRef;
    byte[] methodCode;
    Method[] methods;
    int j;
    Class listenerClass;
    int mod;
    Class[] parameterList;
    String[] exceptions;
    Class[] excList;
    String descriptor;
    int numExceptions;
    int p;
    byte[] buf;
    
    String[] emptySet = null;
    
    // set current class name, parent's class name, and interfaces (public, super)
    cfe.setClassDeclaration(binding, adapterClassName, interfaces, ACC_PUBLIC | ACC_SUPER);
    
    // add constant for listener class name
    cfe.addClassRef(binding);
    
    // add constant for adapter class name, i.e parent's name
    adapterClassIndex = cfe.addClassRef(adapterClassName);
    
    // This descriptor must match the constructor that addCallback looks up: EventServer, Object,
    // int, int.
    initMethodRef = cfe.addMethodRef(adapterClassIndex, initName, 
                     "(Lcom/mathworks/jmi/bean/EventServer;Ljava/lang/Object;II)V");
    callbackMethodRef = cfe.addMethodRef(adapterClassIndex, callbackName, callbackDescriptor);
    
    // constructor body: pass all arguments on to the adapter's constructor
    methodCode = new byte[100];
    j = 0;
    // Loads this and the four constructor arguments. The fourth is read with iload 4 because slot
    // 0 holds this.
    methodCode[j++] = OpCode.aload_0;
    methodCode[j++] = OpCode.aload_1;
    methodCode[j++] = OpCode.aload_2;
    methodCode[j++] = OpCode.iload_3;
    methodCode[j++] = OpCode.iload;
    methodCode[j++] = 4;
    methodCode[j++] = OpCode.invokespecial;
    // The constant-pool index is written big-endian in two bytes, so index 300 gives 0x01, 0x2C.
    methodCode[j++] = (byte) ((0xff00 & initMethodRef) >>> 8);
    methodCode[j++] = (byte) (0x00ff & initMethodRef);
    methodCode[j++] = OpCode.return_op;
    
    buf = new byte[j];
    System.arraycopy(methodCode, 0, buf, 0, j);
    cfe.addMethod("<init>", "(Lcom/mathworks/jmi/bean/EventServer;Ljava/lang/Object;II)V", ACC_PUBLIC, buf, emptySet);
    
    methods = listener.getMethods();
    // j counts every method in getMethods order, including static ones that are skipped. This
    // matches the per-listener method count used for callback offsets.
    for (j = 0; j < methods.length; j++) {
        mod = methods[j].getModifiers();
        if (!Modifier.isStatic(mod)) {
        parameterList = methods[j].getParameterTypes();
        excList = methods[j].getExceptionTypes();
        numExceptions = excList.length;
        exceptions = new String[numExceptions];
        for (p = 0; p < numExceptions; p++) {
            exceptions[p] = excList[p].getName().replace('.', '/');
        }
        // Builds the descriptor for exactly one object parameter. For example, ActionEvent gives
        // (Ljava/awt/event/ActionEvent;)V.
        descriptor = "(L";
        for (p = 0; p < parameterList.length; p++) {
            descriptor = descriptor + parameterList[p].getName();
        }
        descriptor = descriptor + ";)V";
        descriptor = descriptor.replace('.', '/');
        
        // method body: executeCallback(event, methodIndex)
        methodCode = new byte[100];
        p = 0;
        methodCode[p++] = OpCode.aload_0;
        methodCode[p++] = OpCode.aload_1;
        // iconst_0 to iconst_5 are consecutive opcodes, so iconst_0 + j pushes j directly. Larger
        // indexes use bipush with a signed byte, which holds values up to 127.
        if (j <= 5) {
            methodCode[p++] = (byte) (OpCode.iconst_0 + j);  // iconst_<j>
        } else {
            methodCode[p++] = OpCode.bipush;
            methodCode[p++] = (byte) j;
        }
        // Calls the inherited executeCallback(event, index), using the descriptor
        // (Ljava/lang/Object;I)V.
        methodCode[p++] = OpCode.invokespecial;
        methodCode[p++] = (byte) ((0xff00 & callbackMethodRef) >>> 8);
        methodCode[p++] = (byte) (0x00ff & callbackMethodRef);
        methodCode[p++] = OpCode.return_op;
        
        buf = new byte[p];
        System.arraycopy(methodCode, 0, buf, 0, p);
        
        cfe.addMethod(methods[j].getName(), descriptor, Modifier.isPublic(mod)?ACC_PUBLIC:0, buf, exceptions);
        }
    }
    
    try {
        buf = cfe.writeBuffer();
        // Any failure while writing or defining the class yields null.
        listenerClass = createClassFromBytes(binding.replace('/', '.'), buf);
    } catch (Exception ex) {
        listenerClass = null;
    }
    
    return listenerClass;

    }

    public static Class getListenerClass (Class aClass) {

        // See if this interface class is already in the table
        Class listenerClass = (Class) fInterfaceToClassTable.get(aClass);

        // If it's not found, make a new listener class
        // from scratch
    if (listenerClass == null) {
        listenerClass = createListenerClass(aClass);
        // A null result is not cached, so the next request tries to generate the class again.
        if (listenerClass != null) fInterfaceToClassTable.put(aClass, listenerClass);
    }
    
        
        // Return the listenerClass.
        return listenerClass;
    }

}
