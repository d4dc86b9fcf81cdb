package com.mathworks.jmi.mdt;

//------------------------------------------------------------------------------
/**
 * Components will typically need to outlive the caller. This requires a
 * notification system to decide if the callee still needs to receive callbacks
 * or if the caller is dead.
 * 
 */
public interface MatlabCallableInvoker {

	/**
	 * returns true if callee still needs to receive callback.
	 */
	boolean isAlive();

	/**
	 * set callee alive status
	 */
	void setAlive(boolean flag);

}
