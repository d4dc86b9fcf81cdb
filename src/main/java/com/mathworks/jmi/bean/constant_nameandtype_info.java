package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the NameAndTypeInfo constant as defined by the VM
 * specification.
 */
class constant_nameandtype_info extends cp_info implements Cloneable
{
    /**
     * Both indexes point into the constant pool and are written as unsigned 16-bit values.
     */
    public int  name_index;
    public int  descriptor_index;

    /**
     * Empty constructor
     */
    public constant_nameandtype_info() {}

    /**
     * Constructor to create a NameAndTypeInfo
     */
    public constant_nameandtype_info( int nameIndex, int descriptorIndex )
    {
        tag = CP_NAME_AND_TYPE;
        name_index = nameIndex;
        descriptor_index = descriptorIndex;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        name_index = in.readUnsignedShort();
        descriptor_index = in.readUnsignedShort();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeShort( name_index );
        out.writeShort( descriptor_index );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "NameAndType: " + name_index + ", " + descriptor_index;
    }

}
