/* Stand-in for the maker's com.mathworks.util.ClassLoaderBridge: finds classes through the
 * supplier that the engine interface library installs, else through the plain loader. */
package com.mathworks.util;

public final class ClassLoaderBridge {
    private static volatile ClassLoaderSupplier sSupplier;

    private ClassLoaderBridge() {
    }

    public static void setSupplier(ClassLoaderSupplier supplier) {
        sSupplier = supplier;
    }

    public static Class<?> findClass(String qualifiedName) throws ClassNotFoundException {
        ClassLoaderSupplier s = sSupplier;
        return s != null ? s.findClass(qualifiedName) : Class.forName(qualifiedName);
    }
}
