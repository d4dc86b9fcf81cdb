package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.JarInfo;
import com.mathworks.util.jarloader.SimpleClassLoader;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.io.FileInputStream;

public class BeanFileData {

    /**
     * One loader is shared by all file-loaded beans, so getInstance can instantiate any of them by
     * name.
     */
    private static SimpleClassLoader sBeanClassLoader = SimpleClassLoader.createLoader("HGBeanClassLoader", null);

    private JarInfo fJarInfo;
    private int fJarIndex;
    private String fBeanName;
    private Class fBeanClass;
    private Class fBeanInfoClass;

    /**
     *
     *  @param  bname       String representing name of bean.
     *
     *  @param  fromFile    boolean indicating whether this should be loaded
     *                      from a class file or a built-in java bean.
     */

    public BeanFileData(String bname, boolean fromFile) {

        fJarInfo = null;
        fJarIndex = 0;
        fBeanName = null;
        fBeanClass = null;
        fBeanInfoClass = null;

        fBeanName = bname;

        if (fromFile) {
            // Both paths are relative to the working directory. The BeanInfo class stays null when
            // its file is missing or fails to load.
            fBeanClass = createClassFromFile(fBeanName + ".class");
            fBeanInfoClass = createClassFromFile(fBeanName + "BeanInfo.class");
        } else {
            try {
                // On an exception both classes stay null, and getInstance and getBeanInfo then
                // return null.
                fBeanClass = OpaqueJavaInterface.findClass(bname);
                fBeanInfoClass = null;
            } catch (Exception e) {
                fBeanClass = null;
                fBeanInfoClass = null;
            }
        }
    }

    /**
     *
     *  @param  jar     Jar info for a Jar File.
     *
     *  @param  index   Index of bean to load in JarInfo.
     */

    public BeanFileData(JarInfo jar, int index) {

        fJarInfo = null;
        fJarIndex = 0;
        fBeanName = null;
        fBeanClass = null;
        fBeanInfoClass = null;

        fJarInfo = jar;
        fJarIndex = index;

        // Only the name is taken here. Instance and BeanInfo later come from the JarInfo by name
        // and index.
        fBeanName = jar.getName(index);
    }

    /**
     *  Convert a byte array of .class file contents into a java class.
     *
     *  @param  fileName    String representing name of class.
     *
     *  @param  classBytes  byte[] of class file contents.
     *
     *  @return             Return a Class representing java class.
     */

    private static Class createClassFromBytes(String fileName, byte[] classBytes) {

        Class c = null;

        // Defines the class under the file name, including ".class", and loadClass then uses the
        // same string.
        sBeanClassLoader.defineClassFromBytes(fileName, classBytes);

        try {
            c = sBeanClassLoader.loadClass(fileName);
        } catch (Exception e) {
            c = null;
        }

        return c;
    }

    /**
     *  Load a .class file.
     *
     *  @param  fileName    String representing name of class.
     *
     *  @return             Return a Class representing java class.
     */

    private static Class createClassFromFile(String fileName) {

        byte[] classBytes = null;
        Class c = null;

        try (FileInputStream in = new FileInputStream(fileName)) {

            // Sized from available(), which for a local file is its remaining length.
            classBytes = new byte[in.available()];
            in.read(classBytes);

        } catch (Exception e) {
        }

        // Try to create the class from file we just read

        if (classBytes != null) {
            // classBytes is null only when opening the file or sizing the array failed.
            c = createClassFromBytes(fileName, classBytes);
        }
        return c;
    }

    /**
     *  @return             Name of bean.
     */

    public String getBeanName() { return fBeanName; }


    /**
     *  @return             A JavaBean instance.
     */

    public Object getInstance() {
        Object ret = null;

        // Jar-backed data takes priority, since fBeanClass is never set for it.
        if (fJarInfo != null) {
            ret = fJarInfo.getInstance(fBeanName);
        } else if (fBeanClass != null) {
            try {
                // Instantiates by name through the shared loader, not from fBeanClass directly.
                ret = Beans.instantiate(sBeanClassLoader, fBeanName);
            } catch (Exception e) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     *  @return             A  BeanInfo Object.
     */

    public BeanInfo getBeanInfo() {
        BeanInfo ret = null;

        if (fJarInfo != null) {
            ret = fJarInfo.getBeanInfo(fJarIndex);
        } else if (fBeanClass != null) {
            try {
                ret = Introspector.getBeanInfo(fBeanClass);
            } catch (Exception e) {
                ret = null;
            }
        }

        return ret;
    }

}
