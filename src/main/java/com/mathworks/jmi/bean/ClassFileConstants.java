/*
 * Access-flag bit masks and constant-pool tag values from the Java class file format, shared by
 * any class that implements this interface.
 */
package com.mathworks.jmi.bean;

public interface ClassFileConstants
{
    /**
     * Flags are separate bits combined with OR, e.g. a public final member has flags 0x0011.
     */
    public static final int ACC_PUBLIC       = 0x0001;
    public static final int ACC_PRIVATE      = 0x0002;
    public static final int ACC_PROTECTED    = 0x0004;
    public static final int ACC_STATIC       = 0x0008;
    public static final int ACC_FINAL        = 0x0010;
    public static final int ACC_SUPER        = 0x0020;
    /**
     * Same bit as ACC_SUPER; the class file format reads 0x0020 as super on classes and as
     * synchronized on methods.
     */
    public static final int ACC_SYNCHRONIZED = 0x0020;
    public static final int ACC_VOLATILE     = 0x0040;
    public static final int ACC_TRANSIENT    = 0x0080;
    public static final int ACC_NATIVE       = 0x0100;
    public static final int ACC_INTERFACE    = 0x0200;
    public static final int ACC_ABSTRACT     = 0x0400;

    /**
     * Tag byte that starts each constant-pool entry; long and double entries take two pool slots.
     */
    public static final int CP_CLASSREF = 7;
    public static final int CP_FIELDREF = 9;
    public static final int CP_METHODREF = 10;
    public static final int CP_INTERFACEMETHODREF = 11;
    public static final int CP_STRING = 8;
    public static final int CP_INT = 3;
    public static final int CP_FLOAT = 4;
    public static final int CP_LONG = 5;
    public static final int CP_DOUBLE = 6;
    public static final int CP_NAME_AND_TYPE = 12;
    public static final int CP_UTF8 = 1;
}
