package com.mathworks.studentinstaller;

import com.mathworks.install.Product;
import com.mathworks.install.ValidatedFik;

/**
 * ValidatedFik for student installs. Has no key, updates no products and allows
 * activation and installation of every product.
 */
final class ValidatedFikStudent implements ValidatedFik {
    @Override
    public String get() {
        // Empty key, since student installs are not validated against a file installation key.
        return "";
    }

    @Override
    public Integer[] getUpdatableProducts() {
        return new Integer[0];
    }

    @Override
    public boolean canActivate() {
        // Always true, so activation and installation are never blocked per product.
        return true;
    }

    @Override
    public boolean canInstall(final Product product) {
        return true;
    }
}
