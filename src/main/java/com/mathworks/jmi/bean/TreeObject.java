/*
 * Declares operations named for moving through and inserting into a tree of TreeObject nodes, plus
 * get and set of property values by name.
 */
package com.mathworks.jmi.bean;

public interface TreeObject {

    public TreeObject up();

    public TreeObject firstDown();

    public TreeObject lastDown();

    public TreeObject left();

    public TreeObject right();

    public void addBelow(TreeObject newFirstElement);

    public void addFirstBelow(TreeObject newFirstElement);

    public void addRight(TreeObject newRightElement);

    public void addLeft(TreeObject newLeftElement);

    // Set and get property values.
    public Object getPropertyValue(String propName);
    public void setPropertyValue(String propName, Object value);
}
