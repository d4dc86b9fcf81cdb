/*
 * Checks how engine type names map to Java classes and how values are matched against type names,
 * using the static helpers of UDDPropertyDescription.
 */
package com.mathworks.jmi.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import org.junit.Test;

public class UDDPropertyDescriptionTest {

    @Test
    public void typeNamesBecomeJavaClasses() {
        assertSame(int.class, UDDPropertyDescription.getJavaClassFromTypeName("int"));
        assertSame(boolean.class, UDDPropertyDescription.getJavaClassFromTypeName("boolean"));
        assertSame(String.class, UDDPropertyDescription.getJavaClassFromTypeName("java.lang.String"));
        // Each trailing [] adds one array dimension to the base type.
        assertSame(double[].class, UDDPropertyDescription.getJavaClassFromTypeName("double[]"));
        assertSame(int[][].class, UDDPropertyDescription.getJavaClassFromTypeName("int[][]"));
        assertSame(String[][][].class, UDDPropertyDescription.getJavaClassFromTypeName("java.lang.String[][][]"));
        // Slash-separated names resolve like dotted ones.
        assertSame(Color.class, UDDPropertyDescription.getJavaClassFromTypeName("java/awt/Color"));
        // An unknown name maps to null rather than throwing.
        assertNull(UDDPropertyDescription.getJavaClassFromTypeName("no.such.Type"));
        // A description's property class comes from the same mapping.
        assertSame(char[].class, new UDDPropertyDescription("Keys", "char[]", 1, true, true, true, false, null).getPropertyClass());
    }

    @Test
    public void valuesMatchTypesThroughTheirWrappers() {
        assertTrue(UDDPropertyDescription.doesObjectMatchType(7, "int"));
        // A boxed Double does not match int, even though 7.0 is whole; only its wrapper type
        // Integer does.
        assertFalse(UDDPropertyDescription.doesObjectMatchType(7.0, "int"));
        assertTrue(UDDPropertyDescription.doesObjectMatchType('k', "char"));
        assertTrue(UDDPropertyDescription.doesObjectMatchType(new String[0], "java.lang.String[]"));
        assertFalse(UDDPropertyDescription.doesObjectMatchType("a", "java.lang.String[]"));
    }
}
