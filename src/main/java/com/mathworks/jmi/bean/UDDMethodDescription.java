/*
 * Holds one UDD method's name, argument type names, return type name and two native handles, all
 * given at construction; the getters only read these values back.
 */
package com.mathworks.jmi.bean;

public class UDDMethodDescription {
    private String fName;
    private String[] fTypes;
    private String fReturnType;
    private long fMethodPointer;
    private long fSigPointer;

    public UDDMethodDescription(String name, String[] types, String returnType, long methodPointer, long sigPointer) {
        this.fName = name;
        this.fTypes = types;
        this.fReturnType = returnType;
        this.fMethodPointer = methodPointer;
        this.fSigPointer = sigPointer;
    }

    public final String getName() {
        return this.fName;
    }

    /**
     * The count is the length of the types array; getType throws ArrayIndexOutOfBoundsException
     * for any index outside zero to count minus one.
     */
    public final int getNumberOfArguments() {
        return this.fTypes.length;
    }

    public final String getType(int index) {
        return this.fTypes[index];
    }

    public final String getReturnType() {
        return this.fReturnType;
    }

    public final long getMethodInfo() {
        return this.fMethodPointer;
    }

    public final long getSignature() {
        return this.fSigPointer;
    }
}
