/* Stand-in for the maker's com.mathworks.util.Timer: calls its listener repeatedly, every
 * period, on the AWT event thread (tolerance and priority are hints and are not used). */
package com.mathworks.util;

import java.awt.event.ActionListener;

public class Timer {
    private final javax.swing.Timer fTimer;

    public Timer(int periodMs, ActionListener listener, int tolerance, int priority, String name) {
        fTimer = new javax.swing.Timer(periodMs, listener);
        fTimer.setRepeats(true);
        fTimer.setActionCommand(name);
    }

    public void start() {
        fTimer.start();
    }

    public void stop() {
        fTimer.stop();
    }
}
