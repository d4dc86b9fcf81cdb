/*
 * Lays out the test controls: the timeout and sleep fields and the async and sync task buttons in
 * a grid, with the cancel button below. Both tasks read the same sleep field.
 */
package com.mathworks.jmi.mdt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * this panel allows for Future tests
 */
class TestPane extends JPanel {

	private final JPanel p1 = new JPanel(), p2 = new JPanel();

	private final Action asyncTask;

	private final Action syncTask;

	public TestPane() {
		// Field initializers run before this body, so both fields already exist; the defaults give
		// a 3 s wait for the sync task and no sleep.
		timeoutField.setValue(3);
		sleepField.setValue(0);
		asyncTask = new AsyncTask(p1, sleepField);
		syncTask = new SyncTask(p1, timeoutField, sleepField);

		setLayout(new BorderLayout());
		p1.setLayout(new BorderLayout());
		p2.setLayout(new FlowLayout());
		init();
	}

	private void init() {

		// Four rows of two cells: each label sits left of its field or button.
		p1.setLayout(new GridLayout(4, 2));
		p1.add(new JLabel("Timeout for Sync Task in Sec"));
		p1.add(timeoutField);
		p1.add(new JLabel("Sleep time for Task (s)"));
		p1.add(sleepField);
		p1.add(new JLabel("Start Async Task"));
		p1.add(new JButton(asyncTask));
		p1.add(new JLabel("Start Sync Task"));
		p1.add(new JButton(syncTask));

		Box box = Box.createVerticalBox();
		box.add(Box.createVerticalStrut(10));
		JButton btn = new JButton(cancelTask);
		btn.setToolTipText("cancel task");
		box.add(btn);
		p2.add(box, BorderLayout.CENTER);

		add(p1, BorderLayout.NORTH);
		add(p2, BorderLayout.SOUTH);
	}

	/**
	 * Declared after init yet assigned before the constructor body runs, so init can already use
	 * it.
	 */
	private final Action cancelTask = new CancelTask();

	private final JFormattedTextField timeoutField = new JFormattedTextField(
			NumberFormat.getIntegerInstance());

	private final JFormattedTextField sleepField = new JFormattedTextField(
			NumberFormat.getIntegerInstance());

}
