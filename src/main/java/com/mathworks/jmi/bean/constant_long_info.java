package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the LongInfo constant as defined by the VM
 * specification.
 */
class constant_long_info extends cp_info implements Cloneable
{
    public long number;

    /**
     * Empty constructor
     */
    public constant_long_info() {}

    /**
     * Constructor to create a LongInfo
     */
    public constant_long_info( long value )
    {
        // class_file treats a long constant as taking two pool slots.
        tag = CP_LONG;
        number = value;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // Reads 8 big-endian bytes; the tag was already read by getConstantPoolInfo.
        number = in.readLong();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeLong( number );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "Long " + number;
    }
}
