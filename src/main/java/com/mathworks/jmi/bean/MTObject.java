/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.mathworks.jmi.bean;

public interface MTObject {
}
