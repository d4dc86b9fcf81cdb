/*
 * Holds state shared by the test actions: the invoker status that the window events switch, and
 * the latest async task's Future.
 */
package com.mathworks.jmi.mdt;

import java.util.concurrent.Future;

import javax.swing.JFrame;

/**
 * the frame with which we interact with the matlab threads
 */
class TestFrame extends JFrame {

	static MatlabCallableInvoker getInvokerStatus() {
		return invokerStatus;
	}

	final private static MatlabCallableInvoker invokerStatus =
			new DefaultMatlabCallableInvoker(false);

	static void setCurrentTask(Future<?> currentTask) {
		// Each call replaces the previous Future, so only the latest one can be cancelled.
		TestFrame.currentTask = currentTask;
	}

	static Future<?> getCurrentTask() {
		return currentTask;
	}

	private static Future<?> currentTask;

	public TestFrame() {
		this.add(new TestPane());
	}
}
