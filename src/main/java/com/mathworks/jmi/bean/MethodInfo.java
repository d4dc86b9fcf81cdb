/*
 * Records one bean method as its name, a ClassInfoServer index for the return type, one index per
 * parameter type, and the parameter names. Each class is passed to ClassInfoServer.addClass before
 * getClassIndex is asked for it. toString turns the indices back into class names.
 */
package com.mathworks.jmi.bean;

import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.lang.reflect.Method;

public class MethodInfo {

    public String name = null;
    public int returnType = -1;
    public int[] argTypes = null;
    public String[] argNames = null;

    public MethodInfo(MethodDescriptor meta) {
        Method m = meta.getMethod();

        name = m.getName();
        Class returnClass = m.getReturnType();

        if(returnClass != null) {
            ClassInfoServer.addClass(returnClass);
            returnType = ClassInfoServer.getClassIndex(returnClass);
        }

        Class[] args = m.getParameterTypes();
        if(args != null) {
            argTypes = new int[args.length];
            for(int i = 0; i < args.length; i++) {
                ClassInfoServer.addClass(args[i]);
                argTypes[i] = ClassInfoServer.getClassIndex(args[i]);
            }
        }

        // Names come from the descriptor when it supplies parameter descriptors. Otherwise one
        // null per parameter keeps argNames the same length as argTypes.
        ParameterDescriptor[] desc = meta.getParameterDescriptors();
        if(desc != null) {
            argNames = new String[desc.length];
            for(int i = 0; i < desc.length;i++) {
                argNames[i] = desc[i].getName();
            }
        } else if(argTypes != null) {
            argNames = new String[argTypes.length];
            for(int i = 0; i < argTypes.length;i++) {
                argNames[i] = null;
            }
        }
    }

    public String toString() {
        String str = name;
        str += ", returns: " + ClassInfoServer.getClass(returnType).getName() + " (" + returnType + ") " + " (";
        if(argNames != null) {
            // Loops over argNames but indexes argTypes, so the two arrays must have equal length.
            // A null name prints the type alone.
            for(int i = 0; i < argNames.length; i++) {
                if(i != 0) str += ",";
                str += ClassInfoServer.getClass(argTypes[i]).getName();
                if(argNames[i] != null) str += (" " + argNames[i]);
            }
        }

        str += ")";
        return str;
    }
}
