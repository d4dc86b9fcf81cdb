package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the exception_table as defined in the VM
 * specification.
 */
class exception_table_info implements Cloneable
{
    /**
     * Offsets into the method's code plus a catch_type pool index, each an unsigned 16-bit value.
     */
    public int start_pc;
    public int end_pc;
    public int handler_pc;
    public int catch_type;

    /**
     * Create a copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // A shallow copy is enough, because all fields are primitives.
        return super.clone();
    }

    /**
     * Read in the exception table entry from the passed in input source.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
        // The four fields are read in the same order writeValues writes them.
        start_pc    = in.readUnsignedShort();
        end_pc      = in.readUnsignedShort();
        handler_pc  = in.readUnsignedShort();
        catch_type  = in.readUnsignedShort();
    }

    /**
     * Write out the exception table entry to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        out.writeShort( start_pc );
        out.writeShort( end_pc );
        out.writeShort( handler_pc );
        out.writeShort( catch_type );
    }

}
