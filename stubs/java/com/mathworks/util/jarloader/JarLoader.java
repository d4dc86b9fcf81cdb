package com.mathworks.util.jarloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Stand-in for the maker's com.mathworks.util.jarloader.JarLoader: reads the beans of a jar file.
 * The beans are the class entries that the manifest marks "Java-Bean: True"; a jar without a
 * manifest offers each of its top-level classes except BeanInfo classes. The classes of all jars read
 * are loaded by one loader, the parent of the SimpleClassLoader loaders, so that classes defined
 * there (listener adapters) can use the jars' types.
 */
public class JarLoader {
    static final JarClasses sJarClasses = new JarClasses();

    private final String fJarName;

    public JarLoader(String jarName) {
        fJarName = jarName;
    }

    public JarInfo loadJar() throws IOException {
        File file = new File(fJarName);
        ArrayList<String> names = new ArrayList<String>();
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                for (Map.Entry<String, Attributes> e : manifest.getEntries().entrySet()) {
                    if ("true".equalsIgnoreCase(e.getValue().getValue("Java-Bean")) && e.getKey().endsWith(".class")) {
                        names.add(toClassName(e.getKey()));
                    }
                }
            } else {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                    String entry = en.nextElement().getName();
                    if (entry.endsWith(".class") && entry.indexOf('$') < 0 && !entry.endsWith("BeanInfo.class")) {
                        names.add(toClassName(entry));
                    }
                }
            }
        }
        sJarClasses.addURL(file.toURI().toURL());
        return new JarInfo(fJarName, sJarClasses, names.toArray(new String[0]));
    }

    private static String toClassName(String entry) {
        return entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
    }

    static class JarClasses extends URLClassLoader {
        JarClasses() {
            super(new URL[0], JarLoader.class.getClassLoader());
        }

        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
