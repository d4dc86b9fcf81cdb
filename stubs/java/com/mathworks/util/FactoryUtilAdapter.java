/* Stand-in for the maker's com.mathworks.util.FactoryUtilAdapter: a hook that the
 * library installs into FactoryUtils; every method is overridable and does nothing here. */
package com.mathworks.util;

public class FactoryUtilAdapter {
    public FactoryUtilAdapter() {
    }

    public Object getValue() {
        return null;
    }

    public void callVoidMethod(Object in) {
    }

    public boolean callBooleanMethod(Object in) {
        return false;
    }
}
