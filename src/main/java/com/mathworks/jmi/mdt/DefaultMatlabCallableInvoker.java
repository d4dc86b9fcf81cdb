package com.mathworks.jmi.mdt;

/**
 * The plain <tt>MatlabCallableInvoker</tt>: its alive status is a flag set at
 * construction and changed by <tt>setAlive</tt>.
 */
public class DefaultMatlabCallableInvoker implements MatlabCallableInvoker {

	/**
	 * volatile, so a value set by setAlive on one thread is seen by isAlive on any other.
	 */
	private volatile boolean fAlive;

	public DefaultMatlabCallableInvoker(boolean alive) {
		fAlive = alive;
	}

	public boolean isAlive() {
		return fAlive;
	}

	public void setAlive(boolean flag) {
		fAlive = flag;
	}
}
