/*
 * Property editor that reports itself expandable, not editable at the top level, and shows empty
 * text.
 */
package com.mathworks.jmi.bean;

import com.mathworks.beans.editors.MWPropertyEditorSupport;

public class UDDArrayEditor extends MWPropertyEditorSupport {

    public UDDArrayEditor() {
    }

    public boolean canExpand() { return true; }

    public boolean isTopLevelEditable() { return false; }

    public String getAsText() { return ""; }
}
