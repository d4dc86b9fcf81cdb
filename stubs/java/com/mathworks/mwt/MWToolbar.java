package com.mathworks.mwt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

/**
 * Stand-in for the maker's com.mathworks.mwt.MWToolbar: a row of components with spacers.
 */
public class MWToolbar extends MWPanel {
    public MWToolbar() {
        super(new FlowLayout(FlowLayout.LEFT));
    }

    public void addComponent(Component c) {
        add(c);
    }

    public void addSpacer() {
        MWPanel spacer = new MWPanel();
        spacer.setPreferredSize(new Dimension(8, 1));
        add(spacer);
    }
}
