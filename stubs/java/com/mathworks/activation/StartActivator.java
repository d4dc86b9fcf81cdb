package com.mathworks.activation;

// Stand-in for the activation client (it can't be had). Activation needs a licence server: this
// stand-in always refuses, with an IllegalStateException that names the installation root.

public final class StartActivator {

    private StartActivator() {
    }

    public static void main(final String[] args) {
        String root = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-root".equals(args[i])) {
                root = args[i + 1];
            }
        }
        throw new IllegalStateException("no licence server answers; the installation in " + root + " is not activated");
    }
}
