/*
 * Converts Java type names as written in source into JVM descriptors (typeName) and slash-form
 * names (className). storageClass tells the eight primitives apart from objects. Primitives come
 * from a static table. Any other name goes to the private String constructor, which counts "[]"
 * pairs for arrays and looks up the base type again.
 */
package com.mathworks.jmi.bean;

import java.util.Hashtable;

class TypeInfo {
    public static final int sBooleanType = 1;
    public static final int sByteType = 2;
    public static final int sCharType = 3;
    public static final int sShortType = 4;
    public static final int sIntType = 5;
    public static final int sLongType = 6;
    public static final int sDoubleType = 7;
    public static final int sFloatType = 8;
    public static final int sObjectType = 9;

    public int storageClass;
    public String typeName;
    public String className;

    /**
     * For a primitive, the one-letter descriptor serves as both typeName and className.
     */
    private TypeInfo(int storageType, String type) {
        storageClass = storageType;
        typeName = type;
        className = type;
    }

    private TypeInfo(String type) {
        storageClass = sObjectType;
        int arrayInd = type.indexOf("[]");
        // arrayInd > 0 means a name that starts with "[]" takes the else branch. For "int[][]",
        // the loop finds indexes 5 and then -1 and adds two "[", so the base "I" gives "[[I".
        if(arrayInd > 0) {
            String arrayType = "";
            String arrayBase = type.substring(0,arrayInd).replace('.','/');
            // one "[" per array dimension
            while(arrayInd > 0) {
                arrayInd = type.indexOf("[]", arrayInd+1);
                arrayType += "[";
            }
            // An object base such as "java/lang/String" becomes "Ljava/lang/String;", so
            // "java.lang.String[]" gives "[Ljava/lang/String;".
            TypeInfo baseType = getTypeInfoFromName(arrayBase);
            typeName = arrayType + baseType.typeName;
            className = typeName;
        }
        else {
            className = type.replace('.','/');
            typeName = "L" + className + ";";
        }
    }

    private static void initBasicTypes() {
        sBasicTypes.put("boolean", new TypeInfo(sBooleanType, "Z"));
        sBasicTypes.put("byte", new TypeInfo(sByteType, "B"));
        sBasicTypes.put("char", new TypeInfo(sCharType, "C"));
        sBasicTypes.put("short", new TypeInfo(sShortType, "S"));
        sBasicTypes.put("int", new TypeInfo(sIntType, "I"));
        sBasicTypes.put("float", new TypeInfo(sFloatType, "F"));
        sBasicTypes.put("double", new TypeInfo(sDoubleType, "D"));
        sBasicTypes.put("long", new TypeInfo(sLongType, "J"));
    }

    public static TypeInfo getTypeInfoFromName( String name ) {
        // The table is refilled on every call, so each lookup returns a new TypeInfo, for
        // primitives as well as for other names.
        initBasicTypes();

        TypeInfo result = (TypeInfo) sBasicTypes.get(name);

        if( result == null ) {
            result = new TypeInfo(name);
        }
        return result;
    }

    private static Hashtable sBasicTypes = new Hashtable();
}
