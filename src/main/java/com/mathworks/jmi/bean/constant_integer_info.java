package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the IntegerInfo constant as defined by the VM
 * specification.
 */
class constant_integer_info extends cp_info implements Cloneable
{
    public int number;

    /**
     * Empty constructor
     */
    public constant_integer_info() {}

    /**
     * Constructor to create a IntegerInfo
     */
    public constant_integer_info( int value )
    {
        // The value is stored as a signed 32-bit int.
        tag = CP_INT;
        number = value;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // Reads 4 big-endian bytes; the tag was already read by getConstantPoolInfo.
        number = in.readInt();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeInt( number );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "Int " + number;
    }

}
