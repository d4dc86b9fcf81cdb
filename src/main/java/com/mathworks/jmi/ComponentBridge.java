/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.mathworks.jmi;

public interface ComponentBridge {
}
