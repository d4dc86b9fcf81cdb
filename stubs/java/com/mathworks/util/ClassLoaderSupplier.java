/* Stand-in for the maker's com.mathworks.util.ClassLoaderSupplier. */
package com.mathworks.util;

public interface ClassLoaderSupplier {
    Class<?> findClass(String qualifiedName) throws ClassNotFoundException;
}
