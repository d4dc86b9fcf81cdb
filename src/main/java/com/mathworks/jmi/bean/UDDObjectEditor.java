/*
 * Property editor that blocks editing the value directly but lets it expand.
 */
package com.mathworks.jmi.bean;

import com.mathworks.beans.editors.MWPropertyEditorSupport;

public class UDDObjectEditor extends MWPropertyEditorSupport {
    public boolean isTopLevelEditable() {
        return false;
    }

    public boolean canExpand() {
        return true;
    }
}
