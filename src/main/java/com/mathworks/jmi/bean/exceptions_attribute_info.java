package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the ExceptionsAttribute as defined in the VM
 * specification.
 */
class exceptions_attribute_info extends attribute_info implements Cloneable
{
    /**
     * Package-private, unlike the fields of the other attribute classes.
     */
    int             number_of_exceptions;
    int []  exception_index_table;

    /**
     * Empty constructor
     */
    public exceptions_attribute_info()
    {
    }

    /**
     * Constructor to create a ExceptionsAttribute
     */
    public exceptions_attribute_info( int[] exceptions )
    {
        // A 2-byte count plus 2 bytes per index; for 3 exceptions this gives 8.
        attribute_length = 2 + ( 2 * exceptions.length );
        number_of_exceptions = exceptions.length;
        // Copied so later changes to the caller's array do not reach this attribute.
        exception_index_table = new int[ number_of_exceptions ];
        System.arraycopy( exceptions, 0, exception_index_table, 0,
                          number_of_exceptions );
    }

    /**
     * Create a deep copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Calls clone() in attribute_info
        exceptions_attribute_info copy =
            ( exceptions_attribute_info  ) super.clone();

        // A fresh array keeps the clone independent of this object.
        copy.exception_index_table = new int[ number_of_exceptions ];

        for ( int i = 0 ; i < number_of_exceptions ; i++ ) {
            copy.exception_index_table[ i ] = exception_index_table[ i ];
        }

        return copy;
    }

    /**
     * Read in all the attribute information from the passed in input source.
     */
    public void readValues( cp_info[] constant_pool, RandomAccessFile in )
        throws IOException
    {
        // The count is unsigned 16-bit, so at most 65535 entries are read.
        number_of_exceptions = in.readUnsignedShort();
        exception_index_table = new int[ number_of_exceptions ];

        for ( int i = 0 ; i < number_of_exceptions ; i++ ) {
            exception_index_table[ i ] = in.readUnsignedShort();
        }
    }

    /**
     * Write out all the attribute information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        // The header is written first, then the count and then the indexes, matching the order of
        // readValues.
        super.writeValues( out );
        out.writeShort( number_of_exceptions );

        for ( int i = 0 ; i < number_of_exceptions ; i++ ) {
            out.writeShort( exception_index_table[ i ] );
        }
    }

    /**
     * Display this attribute's information
     */
    public void displayInfo( cp_info[] constant_pool )
    {
        System.out.println( "        ExceptionTable("+attribute_length+"): " +
                             number_of_exceptions );

        // Print out any info that was present
        for( int i = 0 ; i < number_of_exceptions ; i++ ) {
            int    name_index;
            String name;
            // Each entry must index a class constant whose name_index points to a UTF-8 constant;
            // any other constant type throws ClassCastException.
            name_index = (( constant_class_info ) constant_pool[
                exception_index_table[ i ] ])
                .name_index;
            name = (( constant_utf8_info ) constant_pool[ name_index ]).name;
            System.out.println( "              " + exception_index_table[ i ] +
                ": " + name );
        }
    }
}
