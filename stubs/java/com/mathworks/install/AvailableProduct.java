package com.mathworks.install;

// Stand-in for the installer framework's product offered by the installer's archive (the
// framework can't be had).

public class AvailableProduct extends Product {

    public AvailableProduct(final int productNumber) {
        super(productNumber);
    }
}
