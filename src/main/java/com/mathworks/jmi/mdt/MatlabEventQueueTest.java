/*
 * Shows at most one TestFrame, created and disposed on the EDT, and ties the frame's window events
 * to the invoker status that AsyncTask callbacks check.
 */
package com.mathworks.jmi.mdt;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

final public class MatlabEventQueueTest {

	/**
	 * Static and volatile so that a check made off the EDT sees the frame set or cleared on the
	 * EDT.
	 */
	private volatile static JFrame testFrame;

	private void createFrame() {
		testFrame = new TestFrame();
		testFrame.setTitle("Test Matlab Event Queue");
		testFrame.setAlwaysOnTop(true);
		testFrame.addWindowListener(winListener);
		testFrame.setPreferredSize(new Dimension(300, 400));
		testFrame.pack();
		testFrame.setVisible(true);
	}

	public void start() {
		if (testFrame != null)
			return;
		if (SwingUtilities.isEventDispatchThread()) {
			createFrame();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Checked again because two start calls made off the EDT can both queue a
					// creation before either runs.
					if (testFrame == null)
						createFrame();
				}
			});

		}
	}

	public void dispose() {
		if (testFrame == null) {
			return;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			testFrame.dispose();
			testFrame = null;
			System.out.println("disposed");
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (testFrame == null)
						return;
					testFrame.dispose();
					testFrame = null;
					System.out.println("disposed");
				}
			});
		}
	}

	private final WindowAdapter winListener = new WindowAdapter() {

		public void windowOpened(WindowEvent e) {
			TestFrame.getInvokerStatus().setAlive(true);

		}

		// Clearing the status first makes async callbacks that arrive after closing see the
		// invoker as dead.
		public void windowClosing(WindowEvent e) {
			TestFrame.getInvokerStatus().setAlive(false);
			dispose();

		}

	};

}
