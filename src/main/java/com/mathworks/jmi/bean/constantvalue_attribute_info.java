package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the ConstantValueAttribute as defined in the VM
 * specification.
 */
class constantvalue_attribute_info extends attribute_info implements Cloneable
{
    public int  constant_value_index;

    /**
     * Empty constructor
     */
    public constantvalue_attribute_info() {}

    /**
     * Constructor to create a ConstantValueAttribute
     */
    public constantvalue_attribute_info( int index )
    {
        // The body is a single 2-byte pool index, so the length is always 2.
        attribute_length = 2;
        constant_value_index = index;
    }

    /**
     * Read in all the attribute information from the passed in input source.
     */
    public void readValues( cp_info[] constant_pool, RandomAccessFile in )
        throws IOException
    {
        // Only the body is read here; the attribute header is expected to be read before this is
        // called.
        constant_value_index = in.readUnsignedShort();
    }

    /**
     * Write out all the attribute information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeShort( constant_value_index );
    }

    /**
     * Display this attribute's information
     */
    public void displayInfo( cp_info[] constant_pool )
    {
        System.out.println( "     ConstantValue: " + constant_value_index );
    }

}
