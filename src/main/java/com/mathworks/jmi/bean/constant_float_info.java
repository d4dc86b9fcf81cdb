package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the FloatInfo constant as defined by the VM
 * specification.
 */
class constant_float_info extends cp_info implements Cloneable
{
    public float number;

    /**
     * Empty constructor
     */
    public constant_float_info() {}

    /**
     * Constructor to create a FloatInfo
     */
    public constant_float_info( float value )
    {
        // A float constant takes a single pool slot, unlike long and double.
        tag = CP_FLOAT;
        number = value;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // Reads 4 big-endian bytes; the tag was already read by getConstantPoolInfo.
        number = in.readFloat();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeFloat( number );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "Float " + number;
    }

}
