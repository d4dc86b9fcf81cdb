package com.mathworks.util.jarloader;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;

/**
 * Stand-in for the maker's com.mathworks.util.jarloader.JarInfo: the beans found in one jar, and
 * the loader of its classes.
 */
public class JarInfo {
    private final ClassLoader fLoader;
    private final String[] fBeanNames;

    JarInfo(String jarName, ClassLoader loader, String[] beanNames) {
        fLoader = loader;
        fBeanNames = beanNames;
    }

    public int getCount() {
        return fBeanNames.length;
    }

    public String getName(int index) {
        return fBeanNames[index];
    }

    /** A new instance of the named bean, or null if it can't be made. */
    public Object getInstance(String name) {
        try {
            return Beans.instantiate(fLoader, name);
        } catch (Exception e) {
            return null;
        }
    }

    /** The BeanInfo of the bean at index, or null if it can't be had. */
    public BeanInfo getBeanInfo(int index) {
        try {
            return Introspector.getBeanInfo(Class.forName(fBeanNames[index], true, fLoader));
        } catch (Exception e) {
            return null;
        }
    }
}
