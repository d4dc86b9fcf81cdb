package com.mathworks.jmi;

/**
 * 'TestClass.java'. This is a test class, heavily overloaded.
 */

class TestClass {

    /**
     * Overloads differ by array rank, element type and argument count, for overload resolution.
     */
    public TestClass(double[] data) {}

    public TestClass(double[][][] data) {}

    public TestClass(int[][][] data, int[][] moreData, String str) {}

    public void testMethod(int avar, int[][][] matrix, String data, int[][] moreData) {}
}
