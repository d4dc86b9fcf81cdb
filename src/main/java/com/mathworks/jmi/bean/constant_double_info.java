package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the DoubleInfo constant as defined by the VM
 * specification.
 */
class constant_double_info extends cp_info implements Cloneable
{
    public double number;

    /**
     * Empty constructor
     */
    public constant_double_info() {}

    /**
     * Constructor to create a DoubleInfo
     */
    public constant_double_info( double value )
    {
        // class_file treats a double constant as taking two pool slots.
        tag = CP_DOUBLE;
        number = value;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // Reads 8 big-endian bytes; the tag was already read by getConstantPoolInfo.
        number = in.readDouble();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeDouble( number );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "Double " + number;
    }
}
