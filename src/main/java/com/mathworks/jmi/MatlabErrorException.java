package com.mathworks.jmi;

/** 
 * Marker for errors reported by MATLAB.
 */
public interface MatlabErrorException {
}
