package com.mathworks.install;

// Stand-in for the installer framework's product (the framework can't be had): a product is
// known by its number.

public class Product {

    private final int productNumber;

    public Product(final int productNumber) {
        this.productNumber = productNumber;
    }

    public int getProductNumber() {
        return productNumber;
    }

    @Override
    public String toString() {
        return "product " + productNumber;
    }
}
