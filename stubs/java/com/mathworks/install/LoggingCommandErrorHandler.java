package com.mathworks.install;

// Stand-in for the installer framework's logging error handler (the framework can't be had): a
// failed command is reported with the warning text and the run goes on.

import com.mathworks.install.command.Command;

public class LoggingCommandErrorHandler {

    public void commandFailed(final Command command, final Exception cause, final String warning) {
        System.out.println("Warning: " + warning + " (" + cause.getMessage() + ")");
    }
}
