package com.mathworks.jmi.bean;

/**
 * Field entry of a class file; all fields are inherited from generic_info.
 */
class field_info extends generic_info implements ClassFileConstants {

	// all the methods we care about are public
	// we also want to be able to change the data

	public field_info() {
	}

	// can add a ConstantValue attribute, if we got something, otherwise no
	public field_info(
		int name_index,
		int descriptor_index,
		int access_flags,
		int constantValueIndex) {

		this.access_flags = access_flags;
		this.name_index = name_index;
		this.descriptor_index = descriptor_index;
		// A negative index means no ConstantValue attribute; zero or more adds exactly one, so
		// attributes_count always matches the array length.
		if (constantValueIndex < 0) {
			this.attributes_count = 0;
			this.attributes = null;
		}
		else {
			this.attributes_count = 1;
			this.attributes = new attribute_info[1];
			this.attributes[0] =
				new constantvalue_attribute_info(constantValueIndex);
		}
		return;
	}

} // end class field_info
