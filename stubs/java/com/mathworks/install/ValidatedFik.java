package com.mathworks.install;

// Stand-in for the installer framework's validated installation key (the framework can't be
// had). The two installers implement different versions of it: this declares what both use.
// The defaults let nothing through: a product is installed only where the implementing class
// allows it. The install run calls canInstall(Product, long).

public interface ValidatedFik {

    String get();

    boolean canActivate();

    default boolean canInstall(final Product product) {
        return false;
    }

    default boolean canInstall(final Product product, final long buildTimeStamp) {
        return canInstall(product);
    }

    default Integer[] getUpdatableProducts() {
        return new Integer[0];
    }

    default boolean requiresLicenseFile() {
        return false;
    }
}
