package com.mathworks.util.jarloader;

import java.util.HashMap;

/**
 * Stand-in for the maker's com.mathworks.util.jarloader.SimpleClassLoader: defines classes from
 * bytes held in memory. A class is found by the exact key it was defined under and by its own name;
 * every other name goes to the parent loader (by default the one of the jars JarLoader has read,
 * which asks the application's first).
 */
public class SimpleClassLoader extends ClassLoader {
    private final String fName;
    private final HashMap<String, Class<?>> fClasses = new HashMap<String, Class<?>>();

    private SimpleClassLoader(String name, ClassLoader parent) {
        super(parent != null ? parent : JarLoader.sJarClasses);
        fName = name;
    }

    public static SimpleClassLoader createLoader(String name, ClassLoader parent) {
        return new SimpleClassLoader(name, parent);
    }

    /**
     * Defines the class in the bytes and files it under key. A key defined before keeps its class.
     */
    public synchronized Class<?> defineClassFromBytes(String key, byte[] bytes) {
        Class<?> c = fClasses.get(key);
        if (c == null) {
            c = defineClass(null, bytes, 0, bytes.length);
            fClasses.put(key, c);
            fClasses.put(c.getName(), c);
        }
        return c;
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = fClasses.get(name);
        if (c == null) {
            return super.loadClass(name, resolve);
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

    public String toString() {
        return fName;
    }
}
