/*
 * Cancels the last task AsyncTask stored in TestFrame with cancel(true), which may interrupt it
 * while it runs; nothing happens when no Future was stored.
 */
package com.mathworks.jmi.mdt;

import java.awt.event.ActionEvent;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;

/**
 * cancel a task.
 * invokes cancel on a task
 */
class CancelTask extends AbstractAction {

	CancelTask() {
		super("Cancel Async Task");
	}

	public void actionPerformed(ActionEvent e) {
		Future<?> f = TestFrame.getCurrentTask();
		if (f != null) {
			System.out.println("cancelled");
			f.cancel(true);
		}
	}


}
