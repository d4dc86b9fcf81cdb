package com.mathworks.mwt;

import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Stand-in for the maker's com.mathworks.mwt.MWPanel: an AWT panel.
 */
public class MWPanel extends Panel {
    public MWPanel() {
    }

    public MWPanel(LayoutManager layout) {
        super(layout);
    }
}
