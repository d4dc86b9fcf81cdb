/*
 * Base record for one class-file attribute. getAttributeInfo reads the header, picks a subclass by
 * the attribute's name from the constant pool, and lets that subclass read the body. The base
 * versions of readValues and displayInfo do nothing, and writeValues writes only the six-byte
 * header.
 */
package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class attribute_info implements Cloneable {
    public int attribute_name_index;
    public int attribute_length;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void readValues(cp_info[] constantPool, RandomAccessFile file) throws IOException {
    }

    public void writeValues(DataOutputStream stream) throws IOException {
        stream.writeShort(this.attribute_name_index);
        stream.writeInt(this.attribute_length);
    }

    /**
     * The name index is an unsigned 16-bit value and must point at a constant_utf8_info entry, or
     * the cast throws ClassCastException; unknown names fall back to generic_attribute_info.
     */
    public static attribute_info getAttributeInfo(cp_info[] constantPool, RandomAccessFile file) throws IOException {
        attribute_info info;
        int nameIndex = file.readUnsignedShort();
        int length = file.readInt();
        constant_utf8_info nameInfo = (constant_utf8_info)constantPool[nameIndex];
        if(nameInfo.name.equals("SourceFile")) {
            info = new sourcefile_attribute_info();
        } else if(nameInfo.name.equals("ConstantValue")) {
            info = new constantvalue_attribute_info();
        } else if(nameInfo.name.equals("Code")) {
            info = new code_attribute_info();
        } else if(nameInfo.name.equals("Exceptions")) {
            info = new exceptions_attribute_info();
        } else {
            info = new generic_attribute_info();
        }

        info.attribute_name_index = nameIndex;
        info.attribute_length = length;
        info.readValues(constantPool, file);
        return info;
    }

    public void displayInfo(cp_info[] constantPool) {
    }
}
