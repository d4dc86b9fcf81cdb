/*
 * Starts a task on MatlabEventQueue that sleeps for the seconds in the sleep field, then prints a
 * shared counter, and returns without waiting. The Future goes to TestFrame so the cancel button
 * can reach it.
 */
package com.mathworks.jmi.mdt;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.JFormattedTextField;

/**
 * asynchronous task that may complete on its own or be cancelled by the user
 */
class AsyncTask extends AbstractAction {

	AsyncTask(Container parent, JFormattedTextField sleep) {
		super("Async Task");
		assert parent != null;
		this.parent = parent;
		this.sleepField = sleep;
	}

	final private Container parent;
	final private JFormattedTextField sleepField;
	private static int counter = 0;

	public void actionPerformed(ActionEvent e) {
		System.out.println("async task");
		final int sleep = ((Number) sleepField.getValue()).intValue();
		Future<?> f =
			MatlabEventQueue.invoke(
				new MatlabCallable<Void>(TestFrame.getInvokerStatus()) {

					public Void call() throws Exception {
						if (sleep > 0) {
							// Seconds to milliseconds: a field value of 3 sleeps 3000 ms.
							Thread.sleep(sleep * 1000);
						}
						System.out.println(
							"async call executed: " + (counter++));
						return null;
					}

					public void callOnEdt(
						Void nul,
						boolean completedNormally) {
						// windowClosing clears the shared status, so a task that ends after the
						// frame closed stops here.
						if (!getInvokerStatus()) {
							System.out.println("invoker is dead");
							return;
						}
						System.out.println(
							"completedNormally="
								+ completedNormally);

					}
				});
		TestFrame.setCurrentTask(f);
		return;
	}

}
