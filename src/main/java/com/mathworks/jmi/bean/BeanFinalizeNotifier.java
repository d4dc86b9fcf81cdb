/*
 * When this object is finalized, it raises a bean-finalize event (code 0) through
 * MatlabCallbackInterface, carrying the stored bean index.
 */
package com.mathworks.jmi.bean;

class BeanFinalizeNotifier
{
	private static final int BEAN_FINALIZE_EVENT = 0;

	private int fBeanIndex;

	BeanFinalizeNotifier(int index)
	{
		fBeanIndex = index;
	}

	int getIndex()
	{
		return fBeanIndex;
	}

	protected void finalize() throws Throwable
	{
		MatlabCallbackInterface.createMatlabEvent(BEAN_FINALIZE_EVENT, new CallbackData(null, fBeanIndex, BEAN_FINALIZE_EVENT, null));
	}
}
