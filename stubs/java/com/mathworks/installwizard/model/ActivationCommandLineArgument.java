package com.mathworks.installwizard.model;

// Stand-in for the installer framework's activation arguments (the framework can't be had): each
// is both the key of the activation property and the activator's command-line flag.

public enum ActivationCommandLineArgument {
    ROOT("-root");

    private final String argument;

    ActivationCommandLineArgument(final String argument) {
        this.argument = argument;
    }

    public String get() {
        return argument;
    }
}
