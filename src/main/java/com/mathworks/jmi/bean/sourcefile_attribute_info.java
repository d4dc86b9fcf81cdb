package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class sourcefile_attribute_info
	extends attribute_info
	implements Cloneable {

	public int source_file_index; // constant pool index of the source file name

	/**
	 * create the default attribute (for use with the update methods as well
	 * as the version create by the CP_info manager)
	 */
	public sourcefile_attribute_info() {
	}

	/**
	 * constructor if ever want to make one of these manually
	 */
	public sourcefile_attribute_info(
		int attribute_index,
		int source_file_index) {
		this.attribute_name_index = attribute_index;
		// The length counts only the body, which is the 2-byte source file index and not the
		// 6-byte attribute header.
		this.attribute_length = 2; // sizeof(u_short)
		this.source_file_index = source_file_index;
	}

	public void readValues(cp_info[] cp,
	RandomAccessFile dataFile) throws IOException {
		source_file_index =
		dataFile.readUnsignedShort();
	}

	public void writeValues(DataOutputStream dataFile) throws IOException {
		super.writeValues(dataFile);
		// Writes the 16-bit index after the header that super.writeValues wrote, giving 2 bytes
		// that match attribute_length.
		dataFile.writeShort(source_file_index); 
	}

	public void displayInfo(cp_info[] cp) {
		System.out.println(
			"     SourceFile: " + this.source_file_index);
	}

}
