/*
 * Holds a parsed class file in public fields that follow its binary layout, and moves it between a
 * RandomAccessFile and a DataOutputStream. readValues fills the fields in file order. It hands
 * each constant to cp_info.getConstantPoolInfo and each field, method and attribute to that type's
 * own reader. writeValues emits everything back in the same order, so writing after reading
 * reproduces the layout. The count fields, not the array lengths, bound every loop. clone gives
 * the copy a new array for each table, holding element copies made by each element's clone method.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the Java class file as defined in the VM specification.
 */
class class_file implements Cloneable
{
    public int              magic;
    public int              minor_version;
    public int              major_version;
    /**
     * The constant_pool array has exactly this length; slot 0 is never filled, so valid indexes
     * run from 1 to constant_pool_count - 1.
     */
    public int              constant_pool_count;
    public cp_info []       constant_pool;
    public int              access_flags;
    public int              this_class;
    public int              super_class;
    public int              interfaces_count;
    public int []           interfaces;
    public int              fields_count;
    public field_info []    fields;
    public int              methods_count;
    public method_info []   methods;
    public int              attributes_count;
    public attribute_info[] attributes;

    /**
     * Display the contents of the parsed file
     */
    public void displayFile()
    {
        System.out.println( "magic: " + Integer.toHexString( magic ) );
        System.out.println( "minor_version: " + minor_version );
        System.out.println( "major_version: " + major_version );
        System.out.println( "constant_pool_count: " + constant_pool_count );

        // Starts at 1 because slot 0 is unused; the slot after a long or double holds null and
        // prints as "null".
        for ( int i = 1 ; i < constant_pool_count ; i++ ) {
            System.out.println( "Constant["+i+ "]: " + constant_pool[ i ] );
        }
        System.out.println( "access_flags: " + access_flags );
        System.out.println( "this_class: " + this_class );
        System.out.println( "super_class: " + super_class );
        System.out.println( "interfaces_count: " + interfaces_count );

        for ( int i = 0 ; i < interfaces_count ; i++ ) {
            System.out.println( "interfaces["+i+"]: " + interfaces[ i ] );
        }
        System.out.println( "fields_count: " + fields_count );

        for ( int i = 0 ; i < fields_count ; i++ ) {
            System.out.println( "Field["+i+"]: "  );
            fields[ i ].displayInfo( constant_pool );
        }
        System.out.println( "methods_count: " + methods_count );

        for ( int i = 0 ; i < methods_count ; i++ ) {
            System.out.println( "Method["+ i +"]: " );
            methods[ i ].displayInfo( constant_pool );
        }

        System.out.println( "attributes_count: " + attributes_count );

        for ( int i = 0 ; i < attributes_count ; i++ ) {
            System.out.println( "Attribute[" + i + "]:");
            attributes[ i ].displayInfo( constant_pool );
        }
    }

    /**
     * Create a deep copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the scalar and count fields, but the array fields still point at this
        // object's arrays until they are replaced below.
        class_file copy = ( class_file ) super.clone();

        // Same length as the source so indexes match; slot 0 and each slot after a long or double
        // stay null in the copy too.
        copy.constant_pool = new cp_info[ constant_pool_count ];

        for ( int i=1 ; i<constant_pool_count ; i++ ) {
            // The slot following a double or long constant is empty
            if ( constant_pool[ i ] != null ) {
                copy.constant_pool[ i ] = ( cp_info ) constant_pool[ i ].clone();
            }
        }

        copy.interfaces = new int[ interfaces_count ];

        for ( int i = 0 ; i < interfaces_count ; i++ ) {
            copy.interfaces[ i ] = interfaces[ i ];
        }

        copy.fields = new field_info[ fields_count ];

        for ( int i = 0 ; i < fields_count ; i++ ) {
            copy.fields[ i ] = ( field_info ) fields[ i ].clone();
        }

        copy.methods = new method_info[ methods_count ];

        for ( int i = 0 ; i < methods_count ; i++ ) {
            copy.methods[ i ] = ( method_info ) methods[ i ].clone();
        }

        copy.attributes = new attribute_info[ attributes_count ];

        for ( int i = 0 ; i < attributes_count ; i++ ) {
            copy.attributes[ i ] = ( attribute_info ) attributes[ i ].clone();
        }

        return copy;
    }

    /**
     * Read in all the class file information from the passed in input source.
     */
    public void readValues(RandomAccessFile in) throws IOException
    {
        // The counts below come from readUnsignedShort, so they lie in 0..65535 and array creation
        // never sees a negative size.
        magic                   = in.readInt();
        minor_version           = in.readUnsignedShort();
        major_version           = in.readUnsignedShort();
        constant_pool_count     = in.readUnsignedShort();
        constant_pool           = new cp_info[ constant_pool_count ];

        // Reading proceeds sequentially from the file's current pointer, so the whole pool must be
        // read before the access flags that follow it.
        for ( int i=1 ; i<constant_pool_count ; i++ ) {
            constant_pool[ i ] = cp_info.getConstantPoolInfo( in );

            // Count (8 byte) double and long as a single constant
            // (takes two entries in constant pool)
            if ( constant_pool[ i ] instanceof constant_double_info
              || constant_pool[ i ] instanceof constant_long_info ) {
                // This skip plus the loop's own increment passes over the second slot. With count
                // 5 and a long at index 2, slots 1, 2 and 4 are read and slot 3 stays null.
                i++;
            }
        }

        access_flags    = in.readUnsignedShort();
        this_class      = in.readUnsignedShort();
        super_class     = in.readUnsignedShort();
        interfaces_count = in.readUnsignedShort();
        interfaces = new int[ interfaces_count ];

        for ( int i = 0 ; i < interfaces_count ; i++ ) {
            interfaces[ i ] = in.readUnsignedShort();
        }

        fields_count = in.readUnsignedShort();
        fields = new field_info[ fields_count ];

        for ( int i = 0 ; i < fields_count ; i++ ) {
            fields[ i ] = new field_info();
            // Each field gets the already-filled pool, which is why the pool is read first.
            fields[ i ].readValues( constant_pool, in );
        }

        methods_count = in.readUnsignedShort();
        methods =  new method_info[ methods_count ];

        for ( int i = 0 ; i < methods_count ; i++ ) {
            methods[ i ] =  new method_info();
            methods[ i ].readValues( constant_pool, in );
        }

        attributes_count = in.readUnsignedShort();
        attributes =  new attribute_info[ attributes_count ];

        for ( int i = 0 ; i < attributes_count ; i++ ) {
            // Class-level attributes come from the same factory that code_attribute_info uses for
            // nested attributes.
            attributes[ i ] = attribute_info.getAttributeInfo( constant_pool,
                                                               in );
        }
    }

    /**
     * Write out all the class file information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        out.writeInt( magic );
        // writeShort keeps only the low 16 bits, so values read with readUnsignedShort are written
        // back unchanged.
        out.writeShort( minor_version );
        out.writeShort( major_version );
        out.writeShort( constant_pool_count );

        for ( int i = 1 ; i < constant_pool_count ; i++ ) {
            constant_pool[ i ].writeValues( out );

            // Count (8 byte) double and long as a single constant
            // (takes two entries in constant pool)
            if ( constant_pool[ i ] instanceof constant_double_info
              || constant_pool[ i ] instanceof constant_long_info ) {
                // Mirrors the skip in readValues so the null slot after a long or double is never
                // dereferenced.
                i++;
            }
        }

        out.writeShort( access_flags );
        out.writeShort( this_class );
        out.writeShort( super_class );
        out.writeShort( interfaces_count );

        for ( int i = 0 ; i < interfaces_count ; i++ ) {
            out.writeShort( interfaces[ i ] );
        }

        out.writeShort( fields_count );

        for ( int i = 0 ; i < fields_count ; i++ ) {
            fields[ i ].writeValues( constant_pool, out );
        }

        out.writeShort( methods_count );

        for ( int i = 0 ; i < methods_count ; i++) {
            methods[ i ].writeValues( constant_pool, out );
        }

        out.writeShort( attributes_count );

        for ( int i = 0 ; i < attributes_count ; i++ ) {
            // Unlike fields and methods, class-level attributes are written without the constant
            // pool.
            attributes[ i ].writeValues( out );
        }
    }
}
