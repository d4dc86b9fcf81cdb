/*
 * Models the body of a method's code attribute: stack and local limits, the bytecode, an exception
 * table and nested attributes. readValues consumes these in file order, passing exception entries
 * to exception_table_info and nested attributes to attribute_info.getAttributeInfo. writeValues
 * lets attribute_info write its part first, then emits the body in that same order. The
 * three-argument constructor builds a body with no exception entries or nested attributes.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the CodeAttribute as defined in the VM specification..
 */
class code_attribute_info extends attribute_info implements Cloneable
{
    public int                      max_stack;
    public int                      max_locals;
    public int                      code_length;
    public byte[]                   code;
    public int                      exception_table_length;
    public exception_table_info []  exception_table;
    public int                      attributes_count;
    public attribute_info[]         attributes;

    /**
     * Empty constructor
     */
    public code_attribute_info()
    {
    }

    /**
     * Constructor to create a code attribute
     */
    public code_attribute_info( byte[] codeBytes, int locals, int stack )
    {
        // Counts the bytes writeValues emits after the super call: 2 for max_stack, 2 for
        // max_locals and 4 for code_length make 8, then the code, then 2 for each zero count. For
        // 5 code bytes that is 8 + 5 + 2 + 2 = 17.
        attribute_length = 8 + codeBytes.length + 2 + 2;
        max_stack = stack;
        max_locals = locals;
        code_length = codeBytes.length;
        // Copies the caller's array, so later changes to codeBytes do not alter this attribute.
        code = new byte[ code_length ];
        System.arraycopy( codeBytes, 0, code, 0, code_length );
        exception_table_length = 0;
        // Left null with zero lengths; the loops in clone and writeValues run zero times, so these
        // are never dereferenced.
        exception_table = null;
        attributes_count = 0;
        attributes = null;
    }

    /**
     * Create a deep copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Calls clone() in attribute_info
        code_attribute_info copy = ( code_attribute_info ) super.clone();

        // Sized from the length field, so a copy of a constructor-built object gets empty arrays
        // here rather than null.
        copy.exception_table = new exception_table_info[
            exception_table_length ];

        for ( int i = 0 ; i < exception_table_length ; i++ ) {
            copy.exception_table[ i ] =
                ( exception_table_info ) exception_table[ i ].clone();
        }

        copy.attributes = new attribute_info[ attributes_count ];

        for ( int i = 0 ; i < attributes_count ; i++ ) {
            copy.attributes[ i ] = ( attribute_info ) attributes[ i ].clone();
        }

        return copy;
    }

    /**
     * Read in all the attribute information from the passed in input source.
     */
    public void readValues( cp_info[] constant_pool, RandomAccessFile in )
        throws IOException
    {
        max_stack               = in.readUnsignedShort();
        max_locals              = in.readUnsignedShort();
        // Read as a 4-byte int, while every other count in this body is an unsigned short.
        code_length             = in.readInt();
        code                    = new byte[ code_length ];
        // readFully fills the whole array or throws EOFException if the file ends first.
        in.readFully( code );
        exception_table_length  = in.readUnsignedShort();
        exception_table         =
            new exception_table_info[ exception_table_length ];

        for ( int i = 0 ; i < exception_table_length ; i++ ) {
            exception_table[ i ] = new exception_table_info();
            exception_table[ i ].readValues( in );
        }

        attributes_count        = in.readUnsignedShort();
        attributes              = new attribute_info[ attributes_count ];

        for ( int i=0 ; i<attributes_count ; i++ ) {
            attributes[ i ] = attribute_info.getAttributeInfo( constant_pool,
                                                               in );
        }
    }

    /**
     * Write out all the attribute information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        // The parent's output must come before the body fields.
        super.writeValues( out );
        out.writeShort( max_stack );
        out.writeShort( max_locals );
        out.writeInt( code_length );
        // Writes the entire array, so code_length must equal code.length for the length prefix to
        // match the bytes written.
        out.write( code );
        out.writeShort( exception_table_length );

        for ( int i = 0 ; i < exception_table_length ; i++ ) {
            exception_table[ i ].writeValues( out );
        }

        out.writeShort( attributes_count );

        for ( int i=0 ; i<attributes_count ; i++ ) {
            attributes[ i ].writeValues( out );
        }
    }

    /**
     * Display this attribute's information
     */
    public void displayInfo( cp_info[] constant_pool )
    {
        String codeText = "";

        for ( int i = 0 ; i < code_length ; i++  ) {
            // Masking with 0xff maps a signed byte to 0..255, so -1 prints as "ff" rather than
            // "ffffffff". Values below 16 print as one digit, e.g. 10 as "a".
            codeText += ( Integer.toHexString( code[ i ] & 0xff ) ) + " ";
        }

        System.out.println( "        Code: " + codeText );
        String exceptionsText = "";

        for ( int i = 0 ; i < exception_table_length ; i++ ) {
            exceptionsText += exception_table[ i ] + " ";
        }

        System.out.println( "            Exceptions: " + exceptionsText );
        System.out.println( "            Attribute Count: "
            + ( attributes_count )
            + " max stack: " + max_stack
            + " max locals: " + max_locals );
    }
}
