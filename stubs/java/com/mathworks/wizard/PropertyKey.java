package com.mathworks.wizard;

// Stand-in for the installer framework's argument keys (the framework can't be had). Each key
// is given on the command line as "-<key> <value>".

public enum PropertyKey {
    CONNECTION_MODE("connectionMode"),
    DESTINATION_FOLDER("destinationFolder"),
    // Where the real installer reads its archive: the product numbers, comma separated, and the
    // archive's usage value.
    PRODUCTS("products"),
    USAGE("usage"),
    AGREE_TO_LICENSE("agreeToLicense");

    private final String key;

    PropertyKey(final String key) {
        this.key = key;
    }

    public String get() {
        return key;
    }
}
