package com.mathworks.beans.editors;

/**
 * Stand-in for the maker's com.mathworks.beans.editors.StringArrayEditor: edits a String[] as its
 * lines.
 */
public class StringArrayEditor extends MWPropertyEditorSupport {
    public String getAsText() {
        String[] value = (String[]) getValue();
        return value == null ? "" : String.join("\n", value);
    }

    public void setAsText(String text) {
        setValue(text.isEmpty() ? new String[0] : text.split("\n", -1));
    }
}
