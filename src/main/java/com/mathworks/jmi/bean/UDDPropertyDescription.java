/*
 * Holds one UDD property's metadata as given to the constructor and converts Java type names into
 * Class objects. Two static tables, filled at class load, map primitive names such as "int" to
 * primitive classes and primitive classes to their wrapper classes. getPropertyClass and
 * doesObjectMatchType both depend on the name resolver.
 */
package com.mathworks.jmi.bean;

import com.mathworks.beans.EnumPair;

import java.lang.reflect.Array;
import java.util.Hashtable;

public class UDDPropertyDescription {
    private String fName;
    private String fType;
    private long fPropPointer;
    private boolean fReadable;
    private boolean fWriteable;
    private boolean fInspectable;
    private boolean fDeprecated;
    private EnumPair[] fEnum;
    private static Hashtable sPrimitiveClassTable = new Hashtable();
    private static Hashtable sWrapperClassTable = new Hashtable();

    public UDDPropertyDescription(String name, String type, long propPointer, boolean readable, boolean writeable, boolean inspectable, boolean deprecated, EnumPair[] enumeration) {
        this.fName = name;
        this.fType = type;
        this.fPropPointer = propPointer;
        this.fReadable = readable;
        this.fWriteable = writeable;
        this.fInspectable = inspectable;
        this.fDeprecated = deprecated;
        this.fEnum = enumeration;
    }

    public final String getName() {
        return this.fName;
    }

    public final String getType() {
        return this.fType;
    }

    public final long getPropInfo() {
        return this.fPropPointer;
    }

    public final boolean isReadable() {
        return this.fReadable;
    }

    public final boolean isWriteable() {
        return this.fWriteable;
    }

    public final boolean isInspectable() {
        return this.fInspectable;
    }

    public final boolean isDeprecated() {
        return this.fDeprecated;
    }

    public final EnumPair[] getEnumeration() {
        return this.fEnum;
    }

    /**
     * Resolves names such as "int", "java.lang.String" or "int[][]" to a Class, and returns null
     * if the base name cannot be loaded; slashes are first turned into dots, with a warning on
     * standard output.
     */
    public static final Class getJavaClassFromTypeName(String typeName) {
        Class result = null;
        int index = typeName.indexOf('/');
        if(index >= 0) {
            System.out.println("Warning: \'/\' used instead of \'.\' in JavaConversion::getJavaDeclarationName");
            System.out.println("for type named: " + typeName + ".");
            typeName = typeName.replace('/', '.');
        }

        String baseName = typeName;
        int dimensions = 0;

        // Count the "[]" suffixes to get the number of array dimensions
        for(index = 0; (index = typeName.indexOf("[]", index + 1)) > 0; ++dimensions) {
            ;
        }

        // For "int[][]" the search finds "[]" at 3 and 5, so dimensions is 2 and the base name is
        // "int"; a zero-size two-dimensional int array then yields int[][] as the class.
        if(dimensions > 0) {
            baseName = typeName.substring(0, typeName.indexOf("[]"));
        }

        // Primitive names are looked up first, because Class.forName cannot load them.
        result = (Class)sPrimitiveClassTable.get(baseName);

        try {
            if(result == null) {
                result = Class.forName(baseName);
            }

            if(dimensions > 0) {
                int[] sizes = new int[dimensions];
                Object array = Array.newInstance(result, sizes);
                result = array.getClass();
            }
        } catch (Exception e) {
            ;
        }

        return result;
    }

    /**
     * Primitive types are swapped for their wrappers so that boxed values match: "int" is checked
     * against Integer, so an Integer 5 matches. A name that resolves to null makes the Hashtable
     * lookup throw NullPointerException.
     */
    public static final boolean doesObjectMatchType(Object object, String typeName) {
        Class typeClass = getJavaClassFromTypeName(typeName);
        Class matchClass = (Class)sWrapperClassTable.get(typeClass);
        if(matchClass == null) {
            matchClass = typeClass;
        }

        return matchClass.isInstance(object);
    }

    /**
     * Resolves the type name again on every call; nothing is cached.
     */
    public final Class getPropertyClass() {
        return getJavaClassFromTypeName(this.fType);
    }

    static {
        sPrimitiveClassTable.put("byte", Byte.TYPE);
        sPrimitiveClassTable.put("boolean", Boolean.TYPE);
        sPrimitiveClassTable.put("char", Character.TYPE);
        sPrimitiveClassTable.put("short", Short.TYPE);
        sPrimitiveClassTable.put("int", Integer.TYPE);
        sPrimitiveClassTable.put("long", Long.TYPE);
        sPrimitiveClassTable.put("float", Float.TYPE);
        sPrimitiveClassTable.put("double", Double.TYPE);

        // Keyed by the same primitive Class objects stored above, so a resolved primitive type
        // maps straight to its wrapper.
        try {
            sWrapperClassTable.put(Byte.TYPE, Class.forName("java.lang.Byte"));
            sWrapperClassTable.put(Boolean.TYPE, Class.forName("java.lang.Boolean"));
            sWrapperClassTable.put(Character.TYPE, Class.forName("java.lang.Character"));
            sWrapperClassTable.put(Short.TYPE, Class.forName("java.lang.Short"));
            sWrapperClassTable.put(Integer.TYPE, Class.forName("java.lang.Integer"));
            sWrapperClassTable.put(Long.TYPE, Class.forName("java.lang.Long"));
            sWrapperClassTable.put(Float.TYPE, Class.forName("java.lang.Float"));
            sWrapperClassTable.put(Double.TYPE, Class.forName("java.lang.Double"));
        } catch (Exception e) {
            ;
        }

    }
}
