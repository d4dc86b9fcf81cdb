/*
 * Submits a task that sleeps for the sleep field's seconds, then waits for it on the calling
 * thread for at most the timeout field's seconds. Its callable uses the default invoker, so its
 * EDT callback does not depend on the test frame's status.
 */
package com.mathworks.jmi.mdt;

import com.mathworks.util.DebugUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.JFormattedTextField;

/**
 * synchronous task: waits for the result for at most the given timeout
 */
@SuppressWarnings("serial")
class SyncTask extends AbstractAction {

	SyncTask(Container parent, JFormattedTextField timeout,
			JFormattedTextField sleepField) {
		super("Sync Task");
		assert timeout != null;
		assert sleepField != null;
		assert parent != null;
		this.timeoutField = timeout;
		this.sleepField = sleepField;
		this.parent = parent;
	}

	final private JFormattedTextField timeoutField;
	final private JFormattedTextField sleepField;
	final private Container parent;
	private static int counter = 0;

	public void actionPerformed(ActionEvent e) {
		final int timeout = ((Number) timeoutField.getValue()).intValue();
		final int sleep = ((Number) sleepField.getValue()).intValue();
		System.out.println("Sync task, timeout=" + timeout + " sleep=" + sleep);
		// The Future is not stored in TestFrame, so the cancel button cannot reach this task.
		final Future<?> f = MatlabEventQueue
				.invoke(new MatlabCallable<Void>() {
					public Void call() throws Exception {
						Thread.sleep(sleep * 1000);
						System.out.println("Sync call executed: "
								+ (counter++));
						return null;
					}

					public void callOnEdt(Void nul,
							boolean completedNormally) {
						System.out.println("EDT completedNormally="
								+ completedNormally);
					}
				});
		// f is null when MATLAB is unavailable: there is nothing to wait for
		if (f == null) {
			System.out.println("sync task not submitted");
			return;
		}
		// force the timeout property
		try {
			// Run from a button, this blocks the EDT, and the EDT callback posted by the task can
			// run only after this returns. With timeout 3 and sleep 5, this throws
			// TimeoutException after 3 s while the task keeps running and later reports
			// completedNormally=true.
			f.get(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (ExecutionException ex) {
			ex.printStackTrace();
		} catch (CancellationException ex) {
			// if canceled before completion
			DebugUtils.trace(ex.getMessage());
		} catch (TimeoutException x) {
			System.out.println("call timed out");
		}
		System.out.println("sync task finished execution");

	}

}
