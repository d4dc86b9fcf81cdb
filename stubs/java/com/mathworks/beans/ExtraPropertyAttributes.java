package com.mathworks.beans;

/**
 * Stand-in for the maker's com.mathworks.beans.ExtraPropertyAttributes: marks a class that carries
 * more property attributes than a PropertyDescriptor (no members are used).
 */
public interface ExtraPropertyAttributes {
}
