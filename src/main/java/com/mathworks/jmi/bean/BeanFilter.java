/*
 * Filename filter that accepts only names ending in ".jar", matched case-sensitively, whatever the
 * directory.
 */
package com.mathworks.jmi.bean;

import java.io.File;
import java.io.FilenameFilter;

class BeanFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        boolean collectFile;

        collectFile = false;

        if (name.endsWith(".jar")) {
            collectFile = true;
        }

        return collectFile;
    }
}
