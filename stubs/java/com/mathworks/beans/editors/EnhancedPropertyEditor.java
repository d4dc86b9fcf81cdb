package com.mathworks.beans.editors;

import java.beans.PropertyEditor;

/**
 * Stand-in for the maker's com.mathworks.beans.editors.EnhancedPropertyEditor: an editor that may
 * read data attached to the property descriptor under a key.
 */
public interface EnhancedPropertyEditor extends PropertyEditor {
    boolean hasAttachedData();

    String getDataKey();
}
