package com.mathworks.jmi.bean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * In the case where there's an attribute
 * that's unrecognized by one of the methods in attribute_info
 * We create a generic attribute and keep the byte array. If we
 * have to write this back out to a class file, we just write 
 * the same bytes.
 */
class generic_attribute_info extends attribute_info implements Cloneable {

	public byte[] info;

	/**
	 * The attribute name and length must already be set before this is called, since the buffer
	 * size comes from attribute_length.
	 */
	public void readValues(
		cp_info[] cp,
		RandomAccessFile dataFile)
		throws IOException {

		// have to allocate info beforehand so we'd know the right size
		info = new byte[attribute_length];
		// Reads exactly attribute_length bytes, so the stream ends up positioned right after this
		// attribute.
		dataFile.readFully(info);
	}

	public void writeValues(DataOutputStream dataFile) throws IOException {

		super.writeValues(dataFile);
		// Writes the bytes back unchanged, so a round trip keeps an unrecognized attribute byte
		// for byte.
		dataFile.write(info);
		return;
	}

	public void displayInfo(cp_info[] cp) {

		System.out.println("     Unrecognized attribute");
		return;
	}

} // end class generic_attribute_info
