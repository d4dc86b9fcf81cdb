/*
 * ValidatedFik bound in place of the default: it allows activation, needs no license file, and
 * allows installing only products whose product number is 1000.
 */
package com.mathworks.mcrinstaller;

import com.mathworks.install.Product;
import com.mathworks.install.ValidatedFik;

final class ValidatedFikMCR implements ValidatedFik {

    @Override
    public String get() {
        return "";
    }

    @Override
    public boolean canActivate() {
        return true;
    }
    
    @Override
    public boolean canInstall(Product prod, final long buildTimeStamp) {
        return prod.getProductNumber() ==  1000;
    }

    @Override
    public boolean requiresLicenseFile() {
        return false;
    }
}
