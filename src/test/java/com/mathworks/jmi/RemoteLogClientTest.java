package com.mathworks.jmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/** The remote log client against a UDP receiver of this test on the loopback address (needs the
 *  engine's AWT level, as under xvfb-run). */
public class RemoteLogClientTest {

    /**
     * Returns null when the socket's timeout passes with no datagram. A datagram longer than 2048
     * bytes arrives cut to 2048.
     */
    private static String receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        try {
            s.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(p.getData(), 0, p.getLength());
    }

    private static void assertEvent(String event, String message) {
        assertNotNull("no " + event, message);
        assertTrue(message, message.startsWith(event + ", " + System.getProperty("user.name") + "@"));
        // Event names are padded to 16 characters, so the first comma always sits at index 16
        // (e.g. "LOGGING_ENABLED " and "LOGGING_DISABLED" are both 16 long).
        assertEquals(16, message.indexOf(','));
    }

    @Test
    public void startDesktopMessagesHangCheckAndDisable() throws Exception {
        Engine.start();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is passed to the client below.
        DatagramSocket receiver = new DatagramSocket(0, loopback);
        try {
            // Bounds each wait for a datagram so a missing event fails the test instead of hanging
            // it.
            receiver.setSoTimeout(15000);
            // A desktop start before the client exists is sent once the client is up.
            RemoteLogClient.desktopStarted();
            RemoteLogClient.startClient(loopback.getHostAddress(), receiver.getLocalPort());
            String enabled = receive(receiver);
            assertEvent("LOGGING_ENABLED ", enabled);
            assertTrue(enabled, enabled.endsWith(", _TIME_, (" + System.getProperty("os.name") + " "
                                                 + System.getProperty("os.version") + ", "
                                                 + System.getProperty("java.vendor") + " "
                                                 + System.getProperty("java.version") + ")"));
            assertEvent("DESKTOP_START   ", receive(receiver));

            // The event thread held past the check's period plus its 1 s grace is reported; the
            // check measures from the time its timer starts, so the hold begins after that.
            Field started = RemoteLogClient.class.getDeclaredField("sAWTTime");
            started.setAccessible(true);
            // Waits at most 200 x 50 ms = 10 s for the check's timer to record its start; the hold
            // must not begin before that.
            for (int i = 0; i < 200 && started.getLong(null) == 0; i++)
                Thread.sleep(50);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        // Held for 12.5 s. This must exceed the check's period plus its grace, or
                        // no AWT_HANG is sent and the receive below times out.
                        Thread.sleep(12500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            assertEvent("AWT_HANG        ", receive(receiver));

            RemoteLogClient.desktopExit();
            assertEvent("DESKTOP_EXIT    ", receive(receiver));
            assertEvent("LOGGING_DISABLED", receive(receiver));
            RemoteLogClient.sendMessage("AFTER");
            // Nothing more is expected, so a short wait is enough; null means no datagram came
            // within 500 ms.
            receiver.setSoTimeout(500);
            assertNull(receive(receiver));
        } finally {
            receiver.close();
        }
    }
}
