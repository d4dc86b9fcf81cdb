package com.mathworks.jmi;

import com.mathworks.util.Timer;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends event messages about this session to a remote log server over UDP
 * (default port 2122). Since UDP is used, the receiver does not need to be
 * running when packets are sent.
 *
 * A timer periodically checks that the AWT thread is still responsive and
 * reports a hang when it is not.
 */
public class RemoteLogClient implements Runnable, ActionListener {

    /**
     * Default log server host.
     */

    private static final String DEFAULT_HOST = "logserver.example";

    /**
     * These variables are used to generate event information.
     */

    private static String sUserInfo        = null;

    /**
     * Filled once by getMachineDetails, so the system properties are read only once per session.
     */
    private static String sMachineDetails  = null;

    /**
     * Non-null means logging is enabled. Every send checks this, and disable() sets it back to
     * null.
     */
    private static RemoteLogClient sThis   = null;

    /**
     * Interval in seconds at which the timer checks the AWT thread.
     */

    private static final int AWT_PING_SEC             = 10;


    /**
     * Tolerance passed to the AWT check timer.
     */

    private static final int AWT_TOLERANCE            =  1;


    /**
     * This is the string that gets sent every 60th timer ping.
     */

    private static final String sAliveString          = "OK";


    /**
     * Used when creating notifications to log file server
     */

    private static final String LONGEST_STRING        = "LOGGING_DISABLED";

    /**
     * Shorter events are padded to this length. For example, "OK" (2 chars) gets 14 spaces to
     * reach 16.
     */
    private static final int NORMALIZED_LENGTH        = LONGEST_STRING.length();


	/**
	 * The machine to send the data to
	 */

	private static InetAddress sServerAddress         = null;

    private static DatagramSocket sSocket             = null;

    /**
     * The timer that checks the AWT thread, stopped when logging is disabled.
     */
    private Timer fTimer                              = null;

    /**
     * Assigned in prepareClient before sThis is set, so dispatchMessage never uses the initial 0.
     */
    private static int sPort                          = 0;


    /**
     * Variables for running in events
     */

    private static long sAWTTime                      = 0;

    /**
     * Counts timer ticks and resets at 60, so "OK" goes out every 60 ticks: 60 × 10 s = about 10
     * minutes.
     */
    private static int  sAliveCounter                 = 0;

    /**
     * Set when desktopStarted() runs before a client exists. sendStartupMessage later sends
     * DESKTOP_START and clears it.
     */
    private static boolean sDesktopNotificationPending = false;


	/**
	 * Default port to communicate with the remote client via
	 */

    public static final int DEFAULT_PORT              = 2122;

    /**
     * Written literally into each message. Nothing in this class replaces it.
     */
    public static final String TIME_TOKEN             = "_TIME_";


	/**
	 * Create a Remote Log Client for the given host and port
	 */

    private RemoteLogClient(String host, int port) {

        prepareClient(host, port);

    }


	/**
	 * Start client using the default host
	 */

    public static void startClient() {

        startClient(DEFAULT_HOST);

    }


	/**
	 * Start client with a host argument
	 */

    public static void startClient(String host) {

        startClient(host, DEFAULT_PORT);

    }


	/**
	 * Start client with host and port arguments
	 */

    public static void startClient(String host, int port) {

        /**
         * Nothing is done when the logging client is already enabled
         * or JMI is running without AWT.
         *
         * If the local address cannot be determined we simply move ahead
         * without logging.
         */

        if (!isCurrentlyEnabled() && Support.useAWT())
        {
            // Only shows that the local host can be looked up. The address itself is not used
            // afterwards.
            String localAddress = null;

            try {
                localAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (Throwable t) { }

            // If the lookup failed, sThis stays null and logging stays off. A later startClient
            // call may try again.
            if (localAddress != null) {
                sThis = new RemoteLogClient(host, port);
            }
        }

    }


	/**
	 * Check to see if we've setup our connection
	 */

	private static boolean isCurrentlyEnabled() {

        return (sThis != null);

	}


	/**
	 * If the start message goes out before this client has had a
     * chance to whip up a socket to send to file server we could not send
     * the message. Remember to send it once we have a mechanism.
	 */

    public static void desktopStarted() {

        // Without a client, dispatchMessage would drop the message, so only the intent is
        // recorded.
        if (isCurrentlyEnabled()) {
            sendDesktopStartMessage();
        } else {
            // Store the intent of notifying the file server when
            // our log client has started up.
            sDesktopNotificationPending = true;
        }

    }

    private static void sendDesktopStartMessage() {

        // Goes through sendMessage, so it is dropped if logging is off at this moment.
        sendMessage("DESKTOP_START");

        // Clear any pending notifications
        sDesktopNotificationPending = false;

    }

    private static void setHost(String host) {
        try {
            // If resolution throws, sServerAddress keeps its previous value.
            sServerAddress = InetAddress.getByName(host);
        } catch (Throwable t) {
            // The host could not be resolved.
        }
    }

    private void prepareClient(String host, int port) {

        // Set before the sender thread starts, so that thread sees the port and this client
        // (its messages are dropped while no client is set).
        sPort = port;
        sThis = this;

		/**
		 * Of course the std Java specification assumes that you can get
		 * the current domain name. Unfortunately many people don't run
		 * with properly configured domain names and hence treat themselves
		 * as their own domain. When going over the Internet that causes
		 * a resolution error when localhost attempts to get ITS name.
		 */

        try {
            setHost(host);
            // If this throws, sSocket stays null, and later sends fail inside dispatchMessage's
            // catch and are discarded.
            sSocket = new DatagramSocket();
        } catch (Throwable t) {
            // Logging stays silent if the socket cannot be set up.
        }

		/**
		 * Constructor is ready to go
		 */

        Thread t = new Thread (this, "MATLAB Listener Client");
        // This thread only sends the startup message and starts the timer, so minimum priority is
        // enough.
        t.setPriority(java.lang.Thread.MIN_PRIORITY);
        t.start();

	}


	/**
	 * OS name and version, Java vendor and version
	 */

	private static String getMachineDetails() {

        if (sMachineDetails == null)
        {
            // Format "(os.name os.version, java.vendor java.version)". A missing property appears
            // as "null".
            sMachineDetails = "("
                            + System.getProperty("os.name") + " "
                            + System.getProperty("os.version")
                            + ", "
                            + System.getProperty("java.vendor") + " "
                            + System.getProperty("java.version")
                            + ")";
        }

        return sMachineDetails;

	}


	/**
	 * Who I am and where I'm generating messages from
	 */

	private static String getUserInfo() {

        if (sUserInfo == null)
        {
            // This default stays if reading user.name or looking up the host name throws.
            sUserInfo = "Unknown_user@unknown_machine";

            try {
    			// Uses the host name, not the address. A missing user.name property gives
    			// "null@host".
    			sUserInfo =   System.getProperty("user.name")
                            + "@"
    	                    + InetAddress.getLocalHost().getHostName();
            }

            catch (Throwable e) {

                // Keep the default value
            }
        }

        return sUserInfo;

	}


	/**
	 * Send the startup message along with the machine details, then
     * any desktop notification that was pending.
	 */

    private static void sendStartupMessage(String eventString) {

        String report = constructMessageString(eventString, getMachineDetails());

        // Sent first, so LOGGING_ENABLED goes out ahead of any pending DESKTOP_START.
        dispatchMessage(report);

        // Since we have finally got our socket, dispatch
        // any desktop message that was pending
        if (sDesktopNotificationPending) {
            sendDesktopStartMessage();
        }

    }


	/**
	 * Send an arbitrary message with at least the username in
     * it. Let the human operator decipher what was going on
     * in their head when they sent the message.
	 */

    public static void sendMessage(String event) {

        sendMessage(event, null);

    }


	/**
	 * Send an arbitrary message with at least the username in
     * it. Let the human operator decipher what was going on
     * in their head when they sent the message. Plus this message
     * will tell them some details about the environment.
	 */

    public static void sendMessage(String event, String details) {

        String report = constructMessageString(event, details);

        dispatchMessage(report);

    }


	/**
	 * Builds "EVENT, user@host, _TIME_" with ", details" appended
	 * when details are given.
	 */

    public static String constructMessageString(String event, String details) {

        // For example, ("OK", null) gives "OK" plus 14 spaces, then ", user@host, _TIME_". A null
        // event throws NullPointerException in normalize.
        String report = normalize(event) + ", " + getUserInfo() + ", " + TIME_TOKEN;

        if (details != null) {
            report += (", " + details);
        }

        return report;

    }


	/**
	 * Convenience method for string creation
	 */

    public static String constructMessageString(String event) {

        return constructMessageString(event, null);

    }


	/**
	 * Normalize a message so ugly ragged displays don't result.
	 */

    private static String normalize(String message) {

        int length = message.length();

        // Messages of 16 or more characters are returned unchanged, never truncated.
        if (length < NORMALIZED_LENGTH) {

            StringBuffer s = new StringBuffer(message);

            for (int i = 0; i < (NORMALIZED_LENGTH - length); ++i) {
                s.append(" ");
            }

            return s.toString();

        } else {
            return message;
        }

    }


	/**
	 * Send a message to the log server if logging is enabled
	 */

    public static void dispatchMessage(String report) {

        if (isCurrentlyEnabled())
        {
            try {

        		/**
        		 * Send a message to the specified host
        		 */

				byte[] message = report.getBytes ();

                // Bytes use the platform default charset. The whole report goes in one datagram
                // with no acknowledgement.
                DatagramPacket dp = new DatagramPacket (message, message.length, sServerAddress, sPort);

                sSocket.send (dp);

            } catch (Throwable t) {

                // Discard message contents.
            }
        }

    }


	/**
	 * Stop sending messages to the log server.
	 */

    public static void disable() {

        // We're out of here so make sure the server knows
        sendMessage("LOGGING_DISABLED");

        // The client's timer and socket are released; a later startClient makes new ones.
        if (sThis != null) {
            if (sThis.fTimer != null)
                sThis.fTimer.stop();
            if (sSocket != null)
                sSocket.close();
        }

        // Cleared only after LOGGING_DISABLED is sent, because sending checks sThis.
        sThis = null;

    }


	/**
	 * Slam the logger door shut
	 */

    public static void desktopExit() {

        // Must come before disable(), which clears sThis; otherwise this message would be dropped.
        sendMessage("DESKTOP_EXIT");

        disable();

    }


	/**
	 * Show a button that stalls the AWT thread, for examining a JVM
	 * that cannot respond
	 */

    public static void makeHangButton() {

        // sThis is the button's listener, so the button needs an enabled client.
        if (isCurrentlyEnabled())
        {
            Frame f = new Frame("Hang AWT Thread");

            Button b = new Button("Stall");

            // actionPerformed matches "Stall", which is the button's default action command, taken
            // from its label.
            b.addActionListener(sThis);

            f.add("Center", b);

            f.setLocation(100, 100);

            f.setSize(300, 100);

            f.setVisible(true);
        }

    }


	/**
	 * Logging startMessage.
	 */

    public void run() {

        // Record where this arrived from
        sendStartupMessage(normalize("LOGGING_ENABLED"));

        // Use a timer to check the AWT thread every AWT_PING_SEC seconds
        fTimer = new Timer(1000 * AWT_PING_SEC,
            this,
            AWT_TOLERANCE,
            10,
            "Remote Log Client");

        // What time do we consider perfect time
        sAWTTime = System.currentTimeMillis();

        // sAWTTime is set just before start, so the first tick is measured from now.
        fTimer.start();

    }


	/**
	 * This event is fired periodically. If the time between the previous
     * time that came in is greater than the amount we've instructed the
     * timer to complete by, there is a problem.
	 */

    public void actionPerformed (ActionEvent e) {

        // Sleeps the thread delivering the click for 100000 ms (100 s). The return skips the hang
        // check and tick counting.
        if ("Stall".equals(e.getActionCommand())) {

        	sThis.pause(100000);

        	return;

        }

        // A hang is a gap over 11000 ms (10 s interval plus 1 s). For example, a tick 12 s after
        // the last one sends AWT_HANG.
        if ((System.currentTimeMillis() - sAWTTime) > (1000 * AWT_PING_SEC) + 1000) {
            sendMessage("AWT_HANG");
        }

        sAliveCounter++;

		if (sAliveCounter >= 60) {

		    sendMessage(sAliveString);

		    sAliveCounter = 0;
	    }

        // Taken after any sends, so their time does not count toward the next gap.
        sAWTTime = System.currentTimeMillis();

	}

	private void pause(int ms) {

		try{
			// sleep is static and pauses the current thread. An interrupt ends the pause early and
			// is ignored.
			Thread.currentThread().sleep(ms);
		}
		catch (Throwable e) {
		}

	}

}
