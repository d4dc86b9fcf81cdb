package com.mathworks.install.condition;

// Stand-in for the installer framework's product conditions (the framework can't be had): MATLAB
// holds when the main product (number 1 in this stand-in) is among the products.

import com.mathworks.install.Product;

import java.util.Collection;

public enum ProductConditions {
    MATLAB(1);

    private final int productNumber;

    ProductConditions(final int productNumber) {
        this.productNumber = productNumber;
    }

    public boolean isSatisfied(final String installFolder, final Collection<? extends Product> products) {
        for (Product product : products) {
            if (product.getProductNumber() == productNumber) {
                return true;
            }
        }
        return false;
    }
}
