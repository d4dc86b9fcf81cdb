package com.mathworks.jmi;

/**
 * Marker interface for MATLAB structures.
 */
public interface MatlabStructure
{
} // interface
