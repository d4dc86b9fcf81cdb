/* Stand-in for the maker's com.mathworks.services.message.MWHandler: receives the
 * engine's replies to a posted MWMessage. */
package com.mathworks.services.message;

public abstract class MWHandler {
    public MWHandler() {
    }

    public void messageReceived(MWMessage message) {
    }
}
