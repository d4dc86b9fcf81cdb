package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the InterfaceRefInfo constant as defined by the VM
 * specification.
 */
class constant_interfaceref_info extends cp_info implements Cloneable
{
    /**
     * Both indexes point into the constant pool and are stored as unsigned 16-bit values.
     */
    public int class_index;
    public int name_and_type_index;

    /**
     * Empty constructor
     */
    public constant_interfaceref_info() {}

    /**
     * Constructor to create a InterfaceRefInfo
     */
    public constant_interfaceref_info( int classIndex, int nameIndex )
    {
        tag = CP_INTERFACEMETHODREF;
        class_index = classIndex;
        name_and_type_index = nameIndex;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        class_index = in.readUnsignedShort();
        name_and_type_index = in.readUnsignedShort();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeShort( class_index );
        out.writeShort( name_and_type_index );
    }

    /**
     * toString
     */
    public String toString()
    {
        // The label reads "InterfaceMethodRef" although the class is named interfaceref; this only
        // affects display output.
        return "InterfaceMethodRef: " + class_index + ", NameAndType: "
            + name_and_type_index;
    }
}
