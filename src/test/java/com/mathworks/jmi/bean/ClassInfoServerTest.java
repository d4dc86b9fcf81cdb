package com.mathworks.jmi.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mathworks.enginestandin.Engine;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClassInfoServerTest {

    /**
     * LIMIT counts as a constant because it is static final. fWeight is private and is reached
     * only as the weight property through its getter and setter, which is why fieldNames lists
     * "weight".
     */
    public static class Sample {
        public static final int LIMIT = 9;
        public String note = "n";
        private double fWeight = 1.5;

        public double getWeight() {
            return fWeight;
        }

        public void setWeight(double w) {
            fWeight = w;
        }
    }

    @BeforeClass
    public static void startEngine() {
        Engine.start();
    }

    /** Job: the engine indexes a class once and reaches its constants, fields and properties by index. */
    @Test
    public void classIsIndexedOnceAndItsFieldsAreReachedByIndex() {
        int index = ClassInfoServer.addClass(Sample.class);
        // Adding a class a second time returns its first index instead of a new one.
        assertEquals(index, ClassInfoServer.addClass(Sample.class));
        assertEquals(index, ClassInfoServer.getClassIndex(Sample.class));
        // Names come back in slash-separated internal form, with $ before the nested class.
        assertEquals("com/mathworks/jmi/bean/ClassInfoServerTest$Sample", ClassInfoServer.getClassName(index));

        ClassInfo info = ClassInfoServer.getClassInfo(index);
        assertSame(info, ClassInfoServer.getClassInfo(index));
        assertArrayEquals(new String[] { "LIMIT" }, info.constantNames);
        assertArrayEquals(new String[] { "note", "weight" }, info.fieldNames);
        // fieldTypes holds class indices rather than Class objects, one for each entry of
        // fieldNames.
        assertArrayEquals(new int[] { ClassInfoServer.getClassIndex(String.class), ClassInfoServer.getClassIndex(double.class) },
            info.fieldTypes);

        // accessor index: constants first, then the non-final fields, then the properties
        Sample s = new Sample();
        // Index 0 is LIMIT, 1 is note and 2 is the weight property, so setDoubleField on 2 reaches
        // fWeight through setWeight.
        assertEquals(9, info.getIntField(s, 0));
        info.setObjectField(s, 1, "m");
        assertEquals("m", s.note);
        info.setDoubleField(s, 2, 2.5);
        assertEquals(2.5, s.getWeight(), 0);
        assertEquals(2.5, info.getDoubleField(s, 2), 0);
    }

    /** The engine relies on the fixed indices of the base types, and on arrays naming their element type. */
    @Test
    public void baseTypesHaveFixedIndicesAndArraysTheirElementType() {
        assertSame(byte.class, ClassInfoServer.getClass(1));
        assertSame(int.class, ClassInfoServer.getClass(5));
        assertSame(double.class, ClassInfoServer.getClass(8));
        assertSame(String.class, ClassInfoServer.getClass(9));
        int matrix = ClassInfoServer.getClassIndex(double[][].class);
        assertTrue(ClassInfoServer.isClassArray(matrix));
        ClassInfo info = ClassInfoServer.getClassInfo(matrix);
        assertTrue(info.isArray);
        // The element type of double[][] is double[], one dimension less, not double.
        assertEquals(ClassInfoServer.getClassIndex(double[].class), info.arrayType);
    }
}
