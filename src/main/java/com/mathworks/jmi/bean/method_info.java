package com.mathworks.jmi.bean;

/**
 * Method entry of a class file.
 * 
 */
class method_info extends generic_info implements ClassFileConstants {

	// all the methods we care about are public
	// we also want to be able to change the data

	public method_info() {
	}

	// here we know we're constructing a method and thus with both the
	// correct flag and code attribute
	public method_info(
		int name_index,
		int desc_index,
		int access_flags,
		byte[] code,
		int[] exceptions,
		int maxLocals,
		int maxStack) {

		this.access_flags = access_flags;
		this.name_index = name_index;
		this.descriptor_index = desc_index;
		// The Code attribute always sits at index 0; an Exceptions attribute at index 1 is added
		// only for a non-empty exceptions array.
		if (exceptions == null || exceptions.length == 0) {
			this.attributes_count = 1;
			this.attributes = new attribute_info[1];
		}
		else {
			this.attributes_count = 2;
			this.attributes = new attribute_info[2];
			this.attributes[1] = new exceptions_attribute_info(exceptions);
		}
		this.attributes[0] = new code_attribute_info(code, maxLocals, maxStack);

		return;
	}

	

} // end class method_info
