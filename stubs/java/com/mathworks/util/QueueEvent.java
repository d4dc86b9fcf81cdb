/* Stand-in for the maker's com.mathworks.util.QueueEvent: an event dispatched later, in
 * order of posting, on the AWT event thread. */
package com.mathworks.util;

import java.awt.EventQueue;

public abstract class QueueEvent {
    public QueueEvent() {
    }

    public abstract void dispatch();

    public static void postQueueEvent(final QueueEvent event) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                event.dispatch();
            }
        });
    }
}
