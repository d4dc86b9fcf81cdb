package com.mathworks.jmi;

/**
 * Marker interface denoting values that correspond to MATLAB char types,
 * to be converted from java.lang.String to MATLAB char.
 * @see java.lang.String
 */
public interface AutoConvertStringToMatlabChar {
}
