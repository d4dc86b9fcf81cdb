package com.mathworks.jmi.bean;

/** Temporary hold onto the class information 
 * 
 * <B>Wrapper for generic class information</B> 
 * <P>This wrapper is used to collect and hold the class information until the classInfo is completely 
 * queried in the ClassInfoServer.
 * </P>
 * @see ClassInfo
 * @see ClassInfoServer
 */


	class ClassWrapper 
	{
		public Class    theClass = null;
		/**
		 * Null until ClassInfoServer.getClassInfo first builds the ClassInfo for theClass.
		 */
		public ClassInfo cInfo = null;

		public ClassWrapper(Class aClass)
			{
				theClass = aClass;
				cInfo = null;
			}
	}
