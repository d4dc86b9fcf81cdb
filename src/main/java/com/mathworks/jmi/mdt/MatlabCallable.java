package com.mathworks.jmi.mdt;

import java.util.concurrent.Callable;

/**
 * This class can be sub-classed to implement the <tt>call</tt> and {@code
 * callOnEdt} methods
 */
public abstract class MatlabCallable<V> implements Callable <V> {

	/**
	 * zero argument constructor, provides a default implementation of
	 * <tt>MatlabCallableInvoker</tt>
	 */
	public MatlabCallable() {
		// This invoker reports itself alive from the start, so callOnEdt callbacks are never
		// suppressed.
		this(new DefaultMatlabCallableInvoker(true));
	}

	/**
	 * constructor
	 * @param invoker typically a component that needs to outlive the lifetime 
	 * of the calling thread and needs to be notified when the calling thread 
	 * is disposed or otherwise no longer alive.
	 */
	public MatlabCallable(MatlabCallableInvoker invoker) {
		// Rejected at once so that getInvokerStatus can never hit a null invoker later.
		if (invoker == null) {
			throw new IllegalArgumentException(
				"Argument invokerStatus must not be null.");
		}
		this.invoker = invoker;
	}

	/**
	 * @return true if the caller is still alive
	 * @see MatlabCallableInvoker
	 */
	final protected boolean getInvokerStatus() {
		return invoker.isAlive();
	}

	final private MatlabCallableInvoker invoker;

	/**
	 * is invoked on EDT. 
	 * @param result result from {@code call} method. This value is undefined if 
	 * completedNormally is false.
	 * @param completedNormally true if invocation completed without throwing an
	 *            exception and without being cancelled.
	 */
	abstract public void callOnEdt(V result, boolean completedNormally);

}
