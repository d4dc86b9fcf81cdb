package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the UTF8Info constant as defined by the VM
 * specification.
 */
class constant_utf8_info extends cp_info implements Cloneable
{
    public String  name;

    /**
     * Empty constructor
     */
    public constant_utf8_info() {}

    /**
     * Constructor to create a UTF8Info
     */
    public constant_utf8_info( String value )
    {
        tag = CP_UTF8;
        // A null value throws NullPointerException here.
        name = new String( value );
    }

    /**
     * Create a deep copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Calls clone() in cp_info
        constant_utf8_info copy = ( constant_utf8_info ) super.clone();
        // A null name throws NullPointerException here.
        copy.name = new String( name );
        return copy;
    }

    /**
     * Read in all the constant information from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // readUTF reads a 2-byte length followed by modified UTF-8, which matches the layout of
        // this constant's body.
        name = in.readUTF();
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        super.writeValues( out );
        // writeUTF throws UTFDataFormatException when the encoded form is longer than 65535 bytes.
        out.writeUTF( name );
    }

    /**
     * toString
     */
    public String toString()
    {
        return "UTF8: " + name;
    }
}
