package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class implements the Constant parent class defined in the VM
 * specification.
 */
class cp_info implements Cloneable, ClassFileConstants
{
    /**
     * The one-byte tag that selects the subclass; it is written first by writeValues.
     */
    public int tag;

    /**
     * Create a copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        // A shallow copy is enough, since subclasses with only primitive fields have no state to
        // share.
        return super.clone();
    }

    /**
     * Read in all the constant information from the passed in input source.
     * This does nothing for cp_info - only for the subclasses.
     */
    public void readValues( RandomAccessFile in ) throws IOException
    {
    }

    /**
     * Write out all the constant information to the passed in output source.
     */
    public void writeValues( DataOutputStream out ) throws IOException
    {
        // Because we're writing out the cp_info, first off - write out its tag
        out.writeByte( tag );
    }

    /**
     * Read in next constant and return an instance of the cp_info subclass,
     * or null if the tag is not recognized.
     */
    public static cp_info getConstantPoolInfo( RandomAccessFile in )
        throws IOException
    {
        // Because cp_info is the parent of all the constants, read in the tag
        int         tag = in.readUnsignedByte();
        // Stays null for unknown tags, including the unused tags 2 and above 12, and null is
        // returned to the caller.
        cp_info    info = null;

        // Depending on what the tag is, create the correct subclass.
        switch( tag ) {

            case CP_UTF8:
                info = new constant_utf8_info();
                break;

            case CP_INT:
                info = new constant_integer_info();
                break;

            case CP_FLOAT:
                info = new constant_float_info();
                break;

            case CP_LONG:
                info = new constant_long_info();
                break;

            case CP_DOUBLE:
                info = new constant_double_info();
                break;

            case CP_CLASSREF:
                info = new constant_class_info();
                break;

            case CP_STRING:
                info = new constant_string_info();
                break;

            case CP_FIELDREF:
                info = new constant_fieldref_info();
                break;

            case CP_METHODREF:
                info = new constant_methodref_info();
                break;

            case CP_INTERFACEMETHODREF:
                info = new constant_interfaceref_info();
                break;

            case CP_NAME_AND_TYPE:
                info = new constant_nameandtype_info();
                break;

            default:
                break;
        }

        if( info != null ) {
            // The tag is set from the input, not from the subclass constructor, because the
            // no-argument constructors leave it at 0.
            info.tag = tag;
            info.readValues( in );
        }

        return info;
    }

    /**
     * toString
     */
    public String toString()
    {
        // An empty string; subclasses override this for display.
        return "";
    }

}
