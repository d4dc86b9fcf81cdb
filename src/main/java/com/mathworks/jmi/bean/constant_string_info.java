package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the StringInfo constant as defined by the VM
 * specification.
 */
class constant_string_info extends cp_info implements Cloneable
{
    /**
     * Index of the pool entry that holds the string's characters.
     */
    public int  string_index;

    /**
     * Empty constructor
     */
    public constant_string_info() {}

    /**
     * Constructor to create a StringInfo
     */
    public constant_string_info( int stringIndex )
    {
        tag = CP_STRING;
        string_index = stringIndex;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        string_index = in.readUnsignedShort();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        out.writeShort( string_index );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "StringInfo: " + string_index;
    }

}
