package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

//------------------------------------------------------------------------------
/**
 * The generic info class contains the fields and methods shared by the
 * field and method entries of a class file.
 */
class generic_info implements Cloneable {

	public int access_flags;
	public int name_index;
	public int descriptor_index;
	public int attributes_count;
	public attribute_info[] attributes; // length is attributes_count

	/**
	 * method to do a deep copy
	 */
	public Object clone() throws CloneNotSupportedException {

		generic_info result = (generic_info) super.clone();

		// Sized by attributes_count rather than the array length; when the count is zero an empty
		// array replaces a null one.
		result.attributes = new attribute_info[this.attributes_count];
		for (int i = 0; i < this.attributes_count; i++) {
			// Each attribute is cloned too, so editing the copy does not change the original's
			// attributes.
			result.attributes[i] =
				(attribute_info) this.attributes[i].clone();
		}
		return result;
	}

	/*
	 *  Full array is read first and we pass that in for those
	 * other bits that may need to use it.
	 */
	public void readValues(cp_info[] cp, RandomAccessFile dataFile)
		throws IOException {

		// The order matters: it follows the class file layout of access flags, name, descriptor,
		// count, then the attributes.
		access_flags = dataFile.readUnsignedShort();
		name_index = dataFile.readUnsignedShort();
		descriptor_index = dataFile.readUnsignedShort();
		attributes_count = dataFile.readUnsignedShort();
		// The count is an unsigned short, so at most 65535 attributes are allocated.
		attributes = new attribute_info[attributes_count];
		for (int i = 0; i < attributes_count; i++) {
			attributes[i] = attribute_info.getAttributeInfo(cp, dataFile);
		}

		return;
	}

	// used to serialize back out
	public void writeValues(cp_info[] cp, DataOutputStream dataFile)
		throws IOException {

		// writeShort keeps only the low 16 bits, which mirrors the unsigned reads in readValues.
		dataFile.writeShort(access_flags);
		dataFile.writeShort(name_index);
		dataFile.writeShort(descriptor_index);
		dataFile.writeShort(attributes_count);
		// followed by the attributes if any
		for (int i = 0; i < attributes_count; i++) {
			attributes[i].writeValues(dataFile);
		}
		return;
	}

	public void displayInfo(cp_info[] cp) {
		String str =
			"    access: "
				+ Integer.toHexString(access_flags)
				+ ", "
				+ "name: "
				+ name_index
				+ ", "
				+ "name: "
				+ ((constant_utf8_info) cp[name_index]).name
				+ ", "
				+ "descriptor: "
				+ descriptor_index
				+ ", "
				+ "attributes_count: "
				+ attributes_count;
		System.out.println(str);
		for (int i = 0; i < attributes_count; i++) {
			attributes[i].displayInfo(cp);
		}
		return;
	}

} // end class generic-info
