package com.mathworks.beans.editors;

/**
 * Stand-in for the maker's com.mathworks.beans.editors.EnumEditor: edits a property whose values
 * are the EnumPair[] attached to its descriptor under "EnumTags".
 */
public class EnumEditor extends MWPropertyEditorSupport implements EnhancedPropertyEditor {
    public boolean hasAttachedData() {
        return true;
    }

    public String getDataKey() {
        return "EnumTags";
    }
}
