package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the ClassInfo constant as defined by the VM
 * specification.
 */
class constant_class_info extends cp_info implements Cloneable
{
    /**
     * Index into the constant pool, read and written as an unsigned 16-bit value.
     */
    public int name_index;

    /**
     * Empty constructor
     */
    public constant_class_info() {}

    /**
     * Constructor to create a ClassInfo
     */
    public constant_class_info( int nameIndex )
    {
        tag = CP_CLASSREF;
        name_index = nameIndex;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // Only the body is read here; getConstantPoolInfo has already read the tag byte.
        name_index = in.readUnsignedShort();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeShort( name_index );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "Class: " + name_index;
    }

}
