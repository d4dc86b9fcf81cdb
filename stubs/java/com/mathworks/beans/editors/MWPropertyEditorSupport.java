package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Stand-in for the maker's com.mathworks.beans.editors.MWPropertyEditorSupport: the base of the
 * library's property editors, as java.beans.PropertyEditorSupport.
 */
public class MWPropertyEditorSupport extends PropertyEditorSupport {
    public MWPropertyEditorSupport() {
    }
}
